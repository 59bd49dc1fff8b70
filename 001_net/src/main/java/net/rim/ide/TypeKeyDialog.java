/*
 * Lets the user pick a keyboard shortcut for one menu item and then applies it. showDialog builds
 * a modal option pane whose key listener turns each accepted key press into a name via keyName and
 * writes it into a read-only text field. updateTextField fills that field first from the item's
 * current accelerator. On OK, acceptKeyStroke reads the field back, asks ShortCutOptions whether
 * another item already holds that key, confirms any takeover with the user, and sets the new
 * KeyStroke on the item. The dialog and text field exist only after showDialog runs, so the other
 * instance methods rely on it having been called first.
 */
package net.rim.ide;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.KeyAdapter;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Holds one dialog session: the target menu item and the ShortCutOptions registry are fixed at
 * construction, while the Swing parts are created by showDialog.
 */
class TypeKeyDialog {

    /**
     * Created in showDialog and disposed by acceptKeyStroke or cancelDialog; null until showDialog
     * runs.
     */
    private JDialog dialog;

    private IDE ide;

    private JMenuItem menuItem;

    private String commandName;

    /**
     * Its text is the current selection, which acceptKeyStroke hands both to ShortCutOptions and
     * to KeyStroke.getKeyStroke.
     */
    JTextField textField;

    /**
     * Registry consulted for which item holds a given key name, and told about every accelerator
     * change this dialog makes.
     */
    private ShortCutOptions shortCutOptions;

    /**
     * Returns a name in the text form KeyStroke.getKeyStroke(String) reads, modifiers first and
     * then the key. It returns null when the key is unsupported or lacks a required modifier. Each
     * case picks the key word and at most one rule flag, and the checks after the switch can then
     * veto the name. For example, Ctrl+Shift+F5 yields "shift control F5", while a bare Q yields
     * null.
     */
    static String keyName(int keyCode, int modifiers) {
        String s = null;
        // Rule flags: combinationKey needs any modifier, withoutShift needs Ctrl or both Alt and
        // Shift, and mustCtrlOrAlt needs Ctrl or Alt. Keys with no flag are accepted bare.
        boolean combinationKey = false;
        boolean withoutShift = false;
        boolean mustCtrlOrAlt = false;

        // Only Ctrl, Shift and Alt are tested; any other modifier bits are ignored and never
        // appear in the name.
        boolean ctrl = (modifiers & InputEvent.CTRL_MASK) != 0;
        boolean shift = (modifiers & InputEvent.SHIFT_MASK) != 0;
        boolean alt = (modifiers & InputEvent.ALT_MASK) != 0;
        switch (keyCode) {
        // Letters: Alt+A gives null because Alt without Shift and without Ctrl fails the
        // withoutShift check, while Alt+Shift+A gives "alt shift A" and Shift+A gives null.
        case KeyEvent.VK_A:
            s = "A";
            withoutShift = true;
            break;
        case KeyEvent.VK_B:
            s = "B";
            withoutShift = true;
            break;
        case KeyEvent.VK_C:
            s = "C";
            withoutShift = true;
            break;
        case KeyEvent.VK_D:
            s = "D";
            withoutShift = true;
            break;
        case KeyEvent.VK_E:
            s = "E";
            withoutShift = true;
            break;
        case KeyEvent.VK_F:
            s = "F";
            withoutShift = true;
            break;
        case KeyEvent.VK_G:
            s = "G";
            withoutShift = true;
            break;
        case KeyEvent.VK_H:
            s = "H";
            withoutShift = true;
            break;
        case KeyEvent.VK_I:
            s = "I";
            withoutShift = true;
            break;
        case KeyEvent.VK_J:
            s = "J";
            withoutShift = true;
            break;
        case KeyEvent.VK_K:
            s = "K";
            withoutShift = true;
            break;
        case KeyEvent.VK_L:
            s = "L";
            withoutShift = true;
            break;
        case KeyEvent.VK_M:
            s = "M";
            withoutShift = true;
            break;
        case KeyEvent.VK_N:
            s = "N";
            withoutShift = true;
            break;
        case KeyEvent.VK_O:
            s = "O";
            withoutShift = true;
            break;
        case KeyEvent.VK_P:
            s = "P";
            withoutShift = true;
            break;
        case KeyEvent.VK_Q:
            s = "Q";
            withoutShift = true;
            break;
        case KeyEvent.VK_R:
            s = "R";
            withoutShift = true;
            break;
        case KeyEvent.VK_S:
            s = "S";
            withoutShift = true;
            break;
        case KeyEvent.VK_T:
            s = "T";
            withoutShift = true;
            break;
        case KeyEvent.VK_U:
            s = "U";
            withoutShift = true;
            break;
        case KeyEvent.VK_V:
            s = "V";
            withoutShift = true;
            break;
        case KeyEvent.VK_W:
            s = "W";
            withoutShift = true;
            break;
        case KeyEvent.VK_X:
            s = "X";
            withoutShift = true;
            break;
        case KeyEvent.VK_Y:
            s = "Y";
            withoutShift = true;
            break;
        case KeyEvent.VK_Z:
            s = "Z";
            withoutShift = true;
            break;
        // Digits need Ctrl or Alt: Shift+5 gives null and Alt+5 gives "alt 5".
        case KeyEvent.VK_0:
            s = "0";
            mustCtrlOrAlt = true;
            break;
        case KeyEvent.VK_1:
            s = "1";
            mustCtrlOrAlt = true;
            break;
        case KeyEvent.VK_2:
            s = "2";
            mustCtrlOrAlt = true;
            break;
        case KeyEvent.VK_3:
            s = "3";
            mustCtrlOrAlt = true;
            break;
        case KeyEvent.VK_4:
            s = "4";
            mustCtrlOrAlt = true;
            break;
        case KeyEvent.VK_5:
            s = "5";
            mustCtrlOrAlt = true;
            break;
        case KeyEvent.VK_6:
            s = "6";
            mustCtrlOrAlt = true;
            break;
        case KeyEvent.VK_7:
            s = "7";
            mustCtrlOrAlt = true;
            break;
        case KeyEvent.VK_8:
            s = "8";
            mustCtrlOrAlt = true;
            break;
        case KeyEvent.VK_9:
            s = "9";
            mustCtrlOrAlt = true;
            break;

        // SPACE, ENTER and the arrows accept any one modifier, so Shift+SPACE gives "shift SPACE"
        // but a bare ENTER gives null.
        case KeyEvent.VK_SPACE:
            combinationKey = true;
            s = "SPACE";
            break;
        // Punctuation keys follow the digit rule, and their names match the KeyEvent constant
        // suffixes so getKeyStroke can parse them back.
        case KeyEvent.VK_COMMA:
            mustCtrlOrAlt = true;
            s = "COMMA";
            break;
        case KeyEvent.VK_PERIOD:
            mustCtrlOrAlt = true;
            s = "PERIOD";
            break;
        case KeyEvent.VK_SLASH:
            mustCtrlOrAlt = true;
            s = "SLASH";
            break;
        case KeyEvent.VK_SEMICOLON:
            mustCtrlOrAlt = true;
            s = "SEMICOLON";
            break;

        case KeyEvent.VK_OPEN_BRACKET:
            mustCtrlOrAlt = true;
            s = "OPEN_BRACKET";
            break;
        case KeyEvent.VK_CLOSE_BRACKET:
            mustCtrlOrAlt = true;
            s = "CLOSE_BRACKET";
            break;
        case KeyEvent.VK_BACK_QUOTE:
            mustCtrlOrAlt = true;
            s = "BACK_QUOTE";
            break;
        case KeyEvent.VK_BACK_SLASH:
            mustCtrlOrAlt = true;
            s = "BACK_SLASH";
            break;
        case KeyEvent.VK_QUOTE:
            mustCtrlOrAlt = true;
            s = "QUOTE";
            break;
        case KeyEvent.VK_MINUS:
            mustCtrlOrAlt = true;
            s = "MINUS";
            break;
        case KeyEvent.VK_EQUALS:
            mustCtrlOrAlt = true;
            s = "EQUALS";
            break;
        // With no flag set, INSERT and DELETE are returned even with no modifier held.
        case KeyEvent.VK_INSERT:
            s = "INSERT";
            break;
        case KeyEvent.VK_DELETE:
            s = "DELETE";
            break;
        case KeyEvent.VK_ENTER:
            combinationKey = true;
            s = "ENTER";
            break;
        case KeyEvent.VK_F1:
            //i'll let the function keys without a control
            s = "F1";
            break;
        case KeyEvent.VK_F2:
            s = "F2";
            break;
        case KeyEvent.VK_F3:
            s = "F3";
            break;
        case KeyEvent.VK_F4:
            s = "F4";
            break;
        case KeyEvent.VK_F5:
            s = "F5";
            break;
        case KeyEvent.VK_F6:
            s = "F6";
            break;
        case KeyEvent.VK_F7:
            s = "F7";
            break;
        case KeyEvent.VK_F8:
            s = "F8";
            break;
        case KeyEvent.VK_F9:
            s = "F9";
            break;
        case KeyEvent.VK_F10:
            s = "F10";
            break;
        case KeyEvent.VK_F11:
            s = "F11";
            break;
        case KeyEvent.VK_F12:
            s = "F12";
            break;
        case KeyEvent.VK_F13:
            s = "F13";
            break;
        case KeyEvent.VK_F14:
            s = "F14";
            break;
        case KeyEvent.VK_F15:
            s = "F15";
            break;
        case KeyEvent.VK_F16:
            s = "F16";
            break;
        case KeyEvent.VK_F17:
            s = "F17";
            break;
        case KeyEvent.VK_F18:
            s = "F18";
            break;
        case KeyEvent.VK_F19:
            s = "F19";
            break;
        case KeyEvent.VK_F20:
            s = "F20";
            break;
        case KeyEvent.VK_F21:
            s = "F21";
            break;
        case KeyEvent.VK_F22:
            s = "F22";
            break;
        case KeyEvent.VK_F23:
            s = "F23";
            break;
        case KeyEvent.VK_F24:
            s = "F24";
            break;
        case KeyEvent.VK_LEFT:
            combinationKey = true;
            s = "LEFT";
            break;
        case KeyEvent.VK_UP:
            combinationKey = true;
            s = "UP";
            break;
        case KeyEvent.VK_RIGHT:
            combinationKey = true;
            s = "RIGHT";
            break;
        case KeyEvent.VK_DOWN:
            combinationKey = true;
            s = "DOWN";
            break;
        // A modifier key pressed on its own gives null; codes not listed at all also end with s
        // still null.
        case KeyEvent.VK_ALT:
        case KeyEvent.VK_CONTROL:
        case KeyEvent.VK_SHIFT:
            s = null;
        }
        // Each of the three checks can only clear s, so a name survives only if the rule for its
        // one flag holds.
        if (combinationKey && (!ctrl && !alt && !shift)) {
            s = null;
        }
        if (withoutShift && (!ctrl && (!alt || !shift))) {
            s = null;
        }
        if (mustCtrlOrAlt && (!ctrl && !alt)) {
            s = null;
        }
        // Each prefix is put in front of the last, so the final order is alt, shift, control:
        // Ctrl+Alt+Shift+Z becomes "alt shift control Z".
        if (s != null) {
            if (ctrl) {
                s = "control " + s;
            }
            if (shift) {
                s = "shift " + s;
            }
            if (alt) {
                s = "alt " + s;
            }
        }
        return s;
    }

    /**
     * Shows the item's current accelerator. One that keyName rejects, such as a bare letter set
     * elsewhere, falls back to KeyStroke.toString, so the field never gets a null name. Needs
     * textField to exist.
     */
    void updateTextField() {
        KeyStroke accelerator = menuItem.getAccelerator();
        if (accelerator == null) {
            setNoAccelerator();
        } else {
            String name = keyName(accelerator.getKeyCode(),
                    accelerator.getModifiers());
            textField.setText(name != null ? name : accelerator.toString());
        }
    }

    /**
     * Only stores its arguments; no Swing component is built until showDialog.
     */
    TypeKeyDialog(IDE ide, JMenuItem menuItem, String commandName,
            ShortCutOptions shortCutOptions) {
        this.ide = ide;
        this.menuItem = menuItem;
        this.commandName = commandName;
        this.shortCutOptions = shortCutOptions;
    }

    /**
     * Used both when the item has no accelerator and by the Clear button; it changes only the
     * field, and nothing is applied until OK.
     */
    void setNoAccelerator() {
        textField.setText(ide.getResourceString("ShortCutNoAccelerator"));
    }

    /**
     * Applies the field's key to the menu item after resolving conflicts in two passes. Any
     * declined confirmation returns with the dialog still open, so another key can be chosen.
     */
    void acceptKeyStroke() {
        // The field holds a name from keyName, the KeyStroke text of an accelerator keyName does
        // not list, or the no-accelerator text, because it is not editable and only this class
        // writes it.
        String keyName = textField.getText();
        // First pass asks ShortCutOptions for an item holding this key relative to menuItem; if
        // that is another item, it loses its accelerator and menuItem is recorded against the key.
        JMenuItem acceleratedItem = shortCutOptions.getAcceleratedItem(
                menuItem, keyName);
        if (acceleratedItem != null && acceleratedItem != menuItem) {
            //force the item to lose the accelerators
            if (!ide.confirm(Util.format1(ide
                    .getResourceString("ShortCutInUseRemove"),
                    (Object) shortCutOptions.getMenuPath(acceleratedItem)), null)) {
                // Declining here leaves every item and the registry untouched.
                return;
            }
            // In this method, registerItem is called before each setAccelerator, here for the item
            // about to lose its key.
            shortCutOptions.registerItem(acceleratedItem);
            acceleratedItem.setAccelerator(null);
            //proceed with us changing it
            shortCutOptions.registerItemAccelerator(menuItem, keyName);
        }
        // Second pass looks up the holder by key name alone. If menuItem is already known to the
        // registry, the holder is cleared and the key mapped to menuItem; otherwise the user
        // confirms an override.
        acceleratedItem = shortCutOptions
                .getItemByAccelerator(keyName);
        if (acceleratedItem != null && acceleratedItem != menuItem) {
            if (shortCutOptions.isKnownItem(menuItem)) { //the item is already known: make acceleratedItem give up the accelerator
                if (!ide.confirm(Util.format1(ide
                        .getResourceString("ShortCutInUseRemove"),
                        (Object) shortCutOptions.getMenuPath(acceleratedItem)), null)) {
                    return;
                }
                shortCutOptions.registerItem(acceleratedItem);
                acceleratedItem.setAccelerator(null);
                shortCutOptions.registerAccelerator(keyName, menuItem);
            } else {
                if (!ide.confirm(Util.format1(ide
                        .getResourceString("ShortCutInUseOverride"),
                        (Object) shortCutOptions.getMenuPath(acceleratedItem)), null)) {
                    return;
                }
            }
        }
        // Text that getKeyStroke cannot parse yields null, and setAccelerator(null) then leaves
        // the item without an accelerator.
        KeyStroke accelerator = KeyStroke.getKeyStroke(keyName);
        shortCutOptions.registerItem(menuItem);
        menuItem.setAccelerator(accelerator);
        // The dialog closes only after the accelerator is set, because option-pane buttons
        // supplied as components do not close it themselves.
        dialog.dispose();
    }

    /**
     * Discards the field's text; the menu item keeps whatever accelerator it had.
     */
    void cancelDialog() {
        dialog.dispose();
    }

    /**
     * The dialog from createDialog is modal, so this call returns only after acceptKeyStroke or
     * cancelDialog disposes it.
     */
    void showDialog() {
        JButton ok = ide.createButton("ShortCutOK");
        ok.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                acceptKeyStroke();
            }
        });
        JButton cancel = ide.createButton("ShortCutCancel");
        cancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                cancelDialog();
            }
        });
        JButton deleteShortCut = ide.createButton("ShortCutClear");
        deleteShortCut.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setNoAccelerator();
            }
        });
        //Now we need a key listener, pick up key presses on controls (no release)
        KeyListener keyListener = new KeyAdapter() {

            // Works on key press rather than release, reading the key code and the modifiers held
            // at that moment.
            public void keyPressed(KeyEvent e) {
                String s = keyName(e.getKeyCode(), e.getModifiers());
                if (s != null) {
                    textField.setText(s);
                    // Only accepted keys are consumed, which keeps them from reaching the focused
                    // component's own handling; rejected keys pass through and keep their normal
                    // effect.
                    e.consume();
                }
            }
        };
        //Now we create our textField.  our texfield is non editable;
        textField = new JTextField();
        // Not editable, so its only text is what keyName, updateTextField or setNoAccelerator puts
        // there.
        textField.setEditable(false);

        //initialize it
        updateTextField();

        //Now we throw it all together
        JLabel label = new JLabel(ide.getResourceString("ShortCutPressKey"));
        // The label and field form the message; the button array fixes the button order, and ok is
        // the initial value the pane selects.
        Object[] messageParts = { label, textField };
        //Now we create a list of buttons, so we have logical order.
        Object[] buttons = { deleteShortCut, ok, cancel };

        JOptionPane optionPane = new JOptionPane(messageParts, JOptionPane.PLAIN_MESSAGE,
                JOptionPane.OK_CANCEL_OPTION, null, buttons, ok);
        //create the dialog
        dialog = optionPane.createDialog(ide
                .getMainFrame(), shortCutOptions.getMenuPath(menuItem));
        //add the key listeners
        dialog.addKeyListener(keyListener);
        // Key events go to whichever component has focus, so the same listener is added to the
        // dialog and to each component in it.
        label.addKeyListener(keyListener);
        textField.addKeyListener(keyListener);
        ok.addKeyListener(keyListener);
        cancel.addKeyListener(keyListener);
        deleteShortCut.addKeyListener(keyListener);
        //show the dialog
        dialog.show();
    }

}
