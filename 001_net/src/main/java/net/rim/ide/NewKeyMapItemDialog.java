/*
 * Asks the user for a key map entry name and then, when the bundle has no ID for that name, for a
 * hexadecimal ID, and uses them to add a row, add a column or rename the selected row in
 * KeyMapContents. show builds one text field and one pair of buttons, and showGetLabel and
 * showGetID rebuild a JOptionPane dialog around them for each round. ok reads the field, checks it
 * against the bundle, and either applies the change and closes, or reopens the same stage with an
 * empty field. nameEntryMode holds which stage is active; it starts true and is only ever set to
 * false, when a name still needs an ID. Editing the text resizes the dialog to fit.
 */
package net.rim.ide;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.rim.ide.core.ObjectCounter;
import net.rim.ide.core.Resources;
import net.rim.ide.core.Util;

/**
 * This class is used to get a key name and create a new row or column in the key map
 * contents group.
 */
//---------------------------------------------------------------------------
class NewKeyMapItemDialog
{
    /**
     * The dialog now on screen; each show step disposes it and replaces it, so cancel and the add
     * or rename methods always close the latest one.
     */
    private JDialog dialog;
    private IDE ide;
    private JLabel label;
    private JTextField textField;
    private JButton okButton, cancelButton;
    private JCheckBox defaultCheckBox;
    private String title;
    private String type;
    /**
     * Kept from the name stage so the ID stage can show it and pass it to KeyMapContents.
     */
    private String enteredName;
    /**
     * Value of the selected table cell when show ran, or "" if that cell is null; shown in the
     * name label and used as the old name when renaming.
     */
    private String originalName;
    private KeyMapContents keyMapContents;
    private IDEKeyMapBundle bundle;
    /**
     * Starting width; keyPressed shrinks a widened dialog back to this value, never below it.
     */
    private final int dialogWidth = 450;
    private final int dialogHeight = 150;
    /**
     * Position of the last disposed dialog, so each rebuilt dialog opens where the user left the
     * previous one.
     */
    private Point location;
    private boolean nameEntryMode = true;
    /**
     * The type values are spliced into resource keys, e.g. "KeyMap" + NEW_KEYCODE + "DialogTitle"
     * gives "KeyMapNewRowDialogTitle".
     */
    public static final String NEW_KEYCODE = "NewRow";
    public static final String NEW_STATUS = "NewColumn";
    public static final String RENAME_KEYCODE = "ChangeRow";

    //-----------------------------------------------------------------------------
    public void finalize() throws Throwable
    {
        // Pairs with the ObjectCounter.add call in the constructor.
        ObjectCounter.remove(this);
        super.finalize();
    }

    //----------------------------------------------------------------------------
    NewKeyMapItemDialog(IDE ide, String type, KeyMapContents kmc, IDEKeyMapBundle bundle)
    {
        this.ide = ide;
        ObjectCounter.add(this);
        this.type = type;
        keyMapContents = kmc;
        this.bundle = bundle;
    }

    //----------------------------------------------------------------------------
    /**
     * Add change listeners to an edit field.
     */
    protected void addEditListeners(JTextField edit)
    {
        // All three document events go to keyPressed, so typing, deleting and attribute changes
        // all trigger the resize check.
        edit.getDocument().addDocumentListener(new DocumentListener()
        {
            public void changedUpdate(DocumentEvent e)
            {
                keyPressed();
            }

            public void insertUpdate(DocumentEvent e)
            {
                keyPressed();
            }

            public void removeUpdate(DocumentEvent e)
            {
                keyPressed();
            }
        });
    }

    //-----------------------------------------------------------------------------
    void keyPressed()
    {
        // Resizes with a gap between the grow and shrink limits. E.g. at width 450 with 400 px of
        // text, 400 + 100 > 450, so it grows to 600; dropping to 250 px gives 250 + 150 < 450, so
        // it returns to 450; with 320 px neither test holds and the size stays.
        String res = textField.getText();
        // Text width is measured with the label's font metrics.
        FontMetrics fm = label.getFontMetrics(label.getFont());
        int width = SwingUtilities.computeStringWidth(fm, res);
        Dimension d = dialog.getSize();
        if (width + 100 > d.width)
        {
            d.width = width + 200;
            dialog.setSize(d);
        } else if ((width + 150 < dialogWidth) && (d.width > dialogWidth))
        {
            d.width = dialogWidth;
            dialog.setSize(d);
        }
    }

    //----------------------------------------------------------------------------
    void setFont(final Font f)
    {
        // Only changes the text field once show has created it; a call before show has no effect.
        if (f == null)
            return;
        if (textField != null)
            textField.setFont(f);
    }

    //----------------------------------------------------------------------------
    void show()
    {
        // Reads the table's current selection, so a selection must exist before show is called.
        originalName = (String) keyMapContents.getValueAt(keyMapContents.getSelectedRow(),
                        keyMapContents.getSelectedColumn());
        if (originalName == null)
            originalName = "";
        // The field and both buttons are made once here and reused in every dialog showDialog
        // builds, so their listeners are added only once.
        textField = new JTextField();
        addEditListeners(textField);
        okButton = ide.makeButton("OK");
        ActionListener okPressed = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                ok();
            }
        };
        okButton.addActionListener(okPressed);
        // Enter in the field runs the same ok handler as the OK button.
        textField.addActionListener(okPressed); //pressing enter is like pressing Ok
        cancelButton = ide.makeButton("Cancel");
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                cancel();
            }
        });
        // Always starts at the name stage.
        showGetLabel();
    }

    //----------------------------------------------------------------------------
    void showGetLabel()
    {
        // Drops the previous dialog but keeps its position for the next one.
        if (dialog != null)
        {
            location = dialog.getLocation();
            dialog.dispose();
        }
        // Title and label texts come from keys built with the type, and the label fills in the
        // original name.
        title = Resources.get("KeyMap" + type + "DialogTitle");
        label = new JLabel(Util.subst(Resources.get("KeyMap" + type +
                        "DialogLabel"), originalName));
        Object[] fields = {label, textField};
        showDialog(fields);
    }

    //----------------------------------------------------------------------------
    void showGetID()
    {
        if (dialog != null)
        {
            location = dialog.getLocation();
            dialog.dispose();
        }
        // The ID stage texts all fill in the name typed in the first stage.
        title = Util.subst(Resources.get("KeyMapNewIDDialogTitle"), enteredName); 
        label = new JLabel(Util.subst(Resources.get("KeyMapNewIDDialogLabel"), enteredName)); 
        // Starts checked; ok reads this box as addToDefault.
        defaultCheckBox = new JCheckBox(Util.subst(Resources.get("KeyMapNewIDDialogDefaultToo"), enteredName), true);
        Object[] fields =
        {label, textField, defaultCheckBox};
        showDialog(fields);
    }

    //---------------------------------------------------------------------------- 
    void showDialog(Object[] fields)
    {
        // Clears the shared field, so each stage, and each retry, starts empty.
        textField.setText("");
        // Passing the custom buttons as options means their own listeners act on a press.
        JOptionPane pane = new JOptionPane(fields,
                        JOptionPane.PLAIN_MESSAGE,
                        JOptionPane.OK_CANCEL_OPTION,
                        null,
                        new Object[]
                {okButton, cancelButton}, okButton);

        // The dialog from createDialog is modal, so setVisible below does not return until the
        // dialog is disposed.
        dialog = pane.createDialog(ide.getFrame(), title);
        if (location != null)
            dialog.setLocation(location);
        // Fixed size on each rebuild, which also undoes any widening keyPressed did.
        dialog.setSize(dialogWidth, dialogHeight);
        dialog.setVisible(true);
    }

    //----------------------------------------------------------------------------
    void ok()
    {
        // Name stage; the else branch handles the ID stage.
        if (nameEntryMode)
        {
            //-- Use proper keycode/status name here.
            enteredName = textField.getText();
            // A blank name shows a message and reopens the name stage.
            if ((enteredName == null) || (enteredName.length() == 0))
            {
                ide.infoDialog(Resources.get("KeyMap" + type +
                                "DialogBlankName")); 
                showGetLabel();
                return;
            }
            // On failure no message is shown here; the name stage simply reopens.
            if (!keyMapContents.validateKey(enteredName, false))
            {
                showGetLabel();
                return;
            }

            // An unknown type closes the dialog without changes.
            if (type.equals(NEW_KEYCODE))
                addRow();
            else if (type.equals(NEW_STATUS))
                addColumn();
            else if (type.equals(RENAME_KEYCODE))
                renameRow();
            else if (dialog != null)
                dialog.dispose();
        } else //gather identifier
        {
            String strID = textField.getText();
            if (((strID == null) || (strID.length() == 0)))
            {
                ide.infoDialog(Resources.get("KeyMapNewIDDialogBlank")); 
                showGetID();
                return;
            }

            //check for bad identifiers
            int id = 0;
            try
            {
                // Parses as hex without a prefix: "1b" gives 27, while "0x1b" throws and shows the
                // format error.
                id = Integer.valueOf(strID, 16).intValue();
            } catch (NumberFormatException e)
            {
                ide.errorDialog(Util.subst(Resources.get("KeyMapNewIDDialogInvalidIDFormat"), strID)); 
                showGetID();
                return;
            }
            // Caps IDs at 16 bits: "ffff" (65535) passes, "10000" (65536) is refused.
            if (id > 0xffff)
            {
                ide.errorDialog(Util.subst(Resources.get("KeyMapNewIDDialogIDTooLong"), strID)); 
                showGetID();
                return;
            }

            // The checkbox is always set here, because the ID stage is built only by showGetID.
            boolean addToDefault = defaultCheckBox.isSelected();
            if (type.equals(NEW_KEYCODE))
                addRowWithId(id, addToDefault);
            else if (type.equals(NEW_STATUS))
                addColumnWithId(id, addToDefault);
            else if (type.equals(RENAME_KEYCODE))
                renameRowWithId(id, addToDefault);
            else if (dialog != null)
                dialog.dispose();
        }
    }

    //----------------------------------------------------------------------------
    private void addRow()
    {
        // A name already in the bundle is refused; a known name with an ID is added at once;
        // otherwise the user is asked for an ID.
        if (bundle.containsKeyCode(enteredName))
        {
            ide.errorDialog(Util.subst(Resources.get("KeyMap" + type +
                            "DialogAlreadyExists"), enteredName));
            showGetLabel();
        } else
        {
            if (bundle.keyCodeHasID(enteredName))
            {
                keyMapContents.addNewRow(enteredName);
                dialog.dispose();
            } else
            {
                nameEntryMode = false;
                showGetID();
            }
        }
    }

    //---------------------------------------------------------------------------- 
    private void addRowWithId(int id, boolean addToDefault)
    {
        // Three outcomes: the ID found with the checkbox value as flag is an error; not found with
        // flag true, or checkbox set, adds the row; otherwise the user confirms with a yes-default
        // question before it is added.
        if (bundle.containsKeyCodeID(id, addToDefault))
        {
            ide.errorDialog(Util.subst(Resources.get("KeyMap" + type +
                            "IDAlreadyExists"), "0x" + Integer.toHexString(id))); 
            showGetID();
        } else if (!bundle.containsKeyCodeID(id, true) || addToDefault )
        {
            if (addToDefault)
                keyMapContents.addNewRow(enteredName, id, true);
            else
                keyMapContents.addNewRow(enteredName, id, false);
            dialog.dispose();
        } else
        {
            if (ide.askDefaultYes(Util.subst(Resources.get("KeyMapExperimentalIdInDefault"), "0x" + Integer.toHexString(id)), null))
            {
                if (addToDefault)
                    keyMapContents.addNewRow(enteredName, id, true);
                else
                    keyMapContents.addNewRow(enteredName, id, false);
                dialog.dispose();
            } else
                showGetID();
        }
    }

    //----------------------------------------------------------------------------
    private void addColumn()
    {
        // Same steps as addRow, using status names and columns.
        if (bundle.containsStatus(enteredName))
        {
            ide.errorDialog(Util.subst(Resources.get("KeyMap" + type +
                            "DialogAlreadyExists"), enteredName));
            showGetLabel();
        } else
        {
            if (bundle.statusHasID(enteredName))
            {
                keyMapContents.addNewColumn(enteredName);
                dialog.dispose();
            } else
            {
                nameEntryMode = false;
                showGetID();
            }
        }
    }

    //---------------------------------------------------------------------------- 
    private void addColumnWithId(int id, boolean addToDefault)
    {
        // Same three outcomes as addRowWithId, using status IDs and adding a column.
        if (bundle.containsStatusID(id, addToDefault))
        {
            ide.errorDialog(Util.subst(Resources.get("KeyMap" + type +
                            "IDAlreadyExists"), "0x" + Integer.toHexString(id))); 
            showGetID();
        } else if (!bundle.containsStatusID(id, true) || addToDefault )
        {
            if (addToDefault)
                keyMapContents.addNewColumn(enteredName, id, true);
            else
                keyMapContents.addNewColumn(enteredName, id, false);
            dialog.dispose();
        } else
        {
            if (ide.askDefaultYes(Util.subst(Resources.get("KeyMapExperimentalIdInDefault"), "0x" + Integer.toHexString(id)), null))
            {
                if (addToDefault)
                    keyMapContents.addNewColumn(enteredName, id, true);
                else
                    keyMapContents.addNewColumn(enteredName, id, false);
                dialog.dispose();
            } else
                showGetID();
        }
    }

    //----------------------------------------------------------------------------
    private void renameRow()
    {
        // An unchanged name closes without touching the table; the comparison is case-sensitive.
        if (originalName.equals(enteredName))
        {
            dialog.dispose();
            return;
        }

        if (bundle.containsKeyCode(enteredName))
        {
            ide.errorDialog(Util.subst(Resources.get("KeyMap" + type +
                            "DialogAlreadyExists"), enteredName));
            showGetLabel();
        } else
        {
            if (bundle.keyCodeHasID(enteredName))
            {
                // Renames the row from the original cell value to the new name.
                keyMapContents.renameRow(originalName, enteredName);
                dialog.dispose();
            } else
            {
                nameEntryMode = false;
                showGetID();
            }
        }
    }

    //---------------------------------------------------------------------------- 
    private void renameRowWithId(int id, boolean addToDefault)
    {
        // Same three outcomes as addRowWithId, but each one renames the original row and gives it
        // the new ID.
        if (bundle.containsKeyCodeID(id, addToDefault))
        {
            ide.errorDialog(Util.subst(Resources.get("KeyMap" + type +
                            "IDAlreadyExists"), "0x" + Integer.toHexString(id))); 
            showGetID();
        } else if (!bundle.containsKeyCodeID(id, true) || addToDefault)
        {
            if (addToDefault)
                keyMapContents.renameRow(originalName, enteredName, id, true);
            else
                keyMapContents.renameRow(originalName, enteredName, id, false);
            dialog.dispose();
        } else
        {
            if (ide.askDefaultYes(Util.subst(Resources.get("KeyMapExperimentalIdInDefault"), "0x" + Integer.toHexString(id)), null))
            {
                if (addToDefault)
                    keyMapContents.renameRow(originalName, enteredName, id, true);
                else
                    keyMapContents.renameRow(originalName, enteredName, id, false);
                dialog.dispose();
            } else
                showGetID();
        }
    }

    //----------------------------------------------------------------------------
    void cancel()
    {
        // Closes without changing the table.
        dialog.dispose();
    }
}
