/*
 * Edits the IDE's table of editor macros, each mapping a typed key to replacement text, in an
 * option-pane dialog that blocks until closed. The combo box lists the sorted keys, and the text
 * area shows the selected macro's text. Switching the selection first stores the text area back
 * into the table under the key that was selected before. A caret position inside a macro is kept
 * in the text as the two-character marker backslash-dollar: it is inserted when text is stored,
 * and on load it is removed and the caret is placed where it was. OK hands the table and the
 * enable flag back to the IDE.
 */
package net.rim.ide;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

class EditorMacroDialog {
    private JDialog dialog;
    /**
     * Set by onOk and cleared by onCancel; buildAndShow reads it after the dialog closes.
     */
    private boolean confirmed;
    private JComboBox macroCombo;
    private JTextArea macroTextArea;
    private IDE ide;
    private Hashtable macros;
    /**
     * Index in macroNames of the entry whose text is in the text area; -1 means nothing there
     * needs to be stored on the next selection change.
     */
    private int selectedIndex;
    /**
     * Kept parallel to the combo model, so combo indices index this vector.
     */
    Vector macroNames;
    JCheckBox enableCheckBox;
    public static final String caretMarker = "\\$";

    /**
     * ctor
     * @param ide
     */
    EditorMacroDialog(IDE ide) {
        this.ide = ide;
    }

    /**
     * rebuild the macro list and select the given entry
     * @param selection
     */
    void refreshList(int selection) {
        Enumeration e = macros.keys();
        macroNames = new Vector();
        while (e.hasMoreElements()) {
            macroNames.addElement(e.nextElement());
        }
        Util.sortVector(macroNames);
        macroCombo.setModel(new DefaultComboBoxModel(macroNames));
        int size = macroNames.size();
        if (selection >= size) {
            selection = size - 1;
        }
        selectedIndex = -1;
        if (selection >= 0) {
            macroCombo.setSelectedIndex(selection);
        }
        macroTextArea.requestFocus();
    }

    /**
     * Inserts the marker at the caret: the text "ab" with the caret at 1 becomes "a", then the
     * marker, then "b".
     */
    String getTextWithCaretMarker() {
        String str = macroTextArea.getText();
        int cursor = macroTextArea.getCaretPosition();
        if (cursor == -1) {
            cursor = 0;
        }
        return str.substring(0, cursor)
            + caretMarker + str.substring(cursor);
    }

    /**
     * when OK select : when user confirm the changes
     */
    void onOk() {
        // Save the macro text.
        int sel = macroCombo.getSelectedIndex();
        if (sel != -1) {
            String key = macroNames.elementAt(sel).toString();
            macros.put(key, getTextWithCaretMarker());
        }
        ide.getSettings().setBoolean("EnableMacros",
                                      enableCheckBox.isSelected());
        ide.setMacros(macros);
        confirmed = true;
        dialog.dispose();
    }

    /**
     * when user cancel the changes
     */
    void onCancel() {
        confirmed = false;
        dialog.dispose();
    }

    /**
     * when user add a new key of macro
     */
    void onAdd() {
        onSelectionChanged();
        String newMac = ide.askString("QuestionAddEditorMacro", "");
        if (newMac == null) {
            return;
        }
        if (newMac.length() == 0) {
            return;
        }
        macros.put(newMac, "");
        refreshList(0);
        refreshList(macroNames.indexOf(newMac));
    }

    /**
     * when user delete a key of macro
     */
    void onDelete() {
        int index = macroCombo.getSelectedIndex();
        String oldMac = (String)macroCombo.getSelectedItem();
        if (oldMac == null) {
            return;
        }
        macros.remove(oldMac);
        refreshList(index);
    }

    /**
     * selection change on comboBox
     */
    void onSelectionChanged() {
        int sel = macroCombo.getSelectedIndex();
        if (selectedIndex != -1 && selectedIndex < macroNames.size()) {
            String key = macroNames.elementAt(selectedIndex).toString();
            macros.put(key, getTextWithCaretMarker());
        }
        if (sel != -1) {
            String str = macros.get(macroNames.elementAt(sel)).toString();

            // Remove the caret marker and move the caret to the marker.
            int cursor = str.indexOf(caretMarker);
            int caretLength = caretMarker.length();
            if (cursor == -1) {
                cursor = 0;
                caretLength = 0;
            }
            macroTextArea.setText(str.substring(0, cursor) +
                                  str.substring(cursor + caretLength));
            macroTextArea.setCaretPosition(cursor);
        } else {
            macroTextArea.setText("");
        }
        selectedIndex = sel;
        macroTextArea.requestFocus();
    }

    /**
     * build this dialog
     */
    void buildAndShow() {
        macros = ide.getMacros();
        macroCombo = new JComboBox();
        macroTextArea = new JTextArea();

        FontMetrics fm;
        fm = macroTextArea.getFontMetrics(macroTextArea.getFont());
        macroTextArea.setPreferredSize(new Dimension(fm.stringWidth("XXXXXXXXXXXXXXXX"),
                                        fm.getHeight() * 5));

        selectedIndex = -1;

        enableCheckBox = new JCheckBox(ide.getResourceString("OptionsEnableMacros"),
                                  ide.getSettings().getBooleanOrDefault("EnableMacros", true));

        macroCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onSelectionChanged();
            }
        });
        refreshList(0);

        JButton ok = ide.createButton("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOk();
            }
        });
        JButton cancel = ide.createButton("Cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });
        JButton add = ide.createButton("Add");
        add.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onAdd();
            }
        });
        JButton del = ide.createButton("Delete");
        del.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onDelete();
            }
        });

        Object[] fields = { enableCheckBox,
                            new JLabel(""),
                            new JLabel(ide.getResourceString("EditorDialogWhenITypeThis")),
                            macroCombo,
                            new JLabel(""),
                            new JLabel(ide.getResourceString("EditorDialogReplaceItWithThis")),
                            new JScrollPane(macroTextArea)
                          };

        JOptionPane pane = new JOptionPane(fields,
                                JOptionPane.PLAIN_MESSAGE,
                                JOptionPane.OK_CANCEL_OPTION,
                                null,
                                new Object[]{ok, cancel, add, del},
                                ok);

        dialog = pane.createDialog(ide.getMainFrame(), ide.getResourceString("TitleEditorMacros"));
        ide.getWindowManager().registerDialog("EditorMacroDialog", dialog);

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                refreshList(0);
            }
        });
        dialog.show();
        ide.getWindowManager().unregisterDialog("EditorMacroDialog", dialog);
        if (!confirmed) {
            return;
        }
        ide.getContextHelp().showHelp(dialog, "dialog", "EditorMacro");
    }
}
