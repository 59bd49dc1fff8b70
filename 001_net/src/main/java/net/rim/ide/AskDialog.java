/*
 * Shows a modal question dialog with Yes/No, OK/Cancel, Yes/No/Cancel or Yes/Yes to all/No/Cancel
 * buttons and returns the chosen RESULT_ code. Every button, and the Y and N keys, ends in
 * close(), which records the result, may remember it in settings, and disposes the dialog. If a
 * setting name is given and it already holds an answer, the constructor builds nothing and
 * showDialog returns that stored answer without showing a dialog.
 */
package net.rim.ide;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

class AskDialog {
    static final int ACTION_YES = 0, ACTION_NO = 1, ACTION_CANCEL = 2, ACTION_YES_TO_ALL = 3;

    /**
     * Remembered answers are stored in settings as these values plus one, so 0 can mean no answer
     * has been remembered.
     */
    static final int RESULT_YES = 0, RESULT_NO = 1, RESULT_CANCEL = 2, RESULT_YES_TO_ALL = 3;

    private JDialog dialog;
    int type; // 0 Yes/No; 1 OK/Cancel; 2 Yes/No/Cancel;
              // 3 Yes/YesToAll/No/Cancel
    private int result = RESULT_CANCEL;
    private String answerSetting;

    private JCheckBox dontAskCheckBox;

    private String name;

    private IDE ide;

    void close(int choice) {
        if (dontAskCheckBox != null && dontAskCheckBox.isSelected()
                && choice != RESULT_CANCEL) {
            // Only when the box is ticked and the choice is not cancel; for example, No (1) is
            // stored as 2.
            ide.getSettings().setInt(answerSetting, choice + 1);
        }
        result = choice;
        dialog.dispose();
    }

    void yes() {
        close(RESULT_YES);
    }

    void yesToAll() {
        close(RESULT_YES_TO_ALL);
    }

    void no() {
        close(RESULT_NO);
    }

    void cancel() {
        close(RESULT_CANCEL);
    }

    AskDialog(IDE ide, String name, Object msg, String title, int type,
            String answerSetting) {
        this(ide, name, msg, title, type, answerSetting, 0);
    }

    AskDialog(IDE ide, String name, Object msg, String title, int type,
            String answerSetting, int defaultIndex) {
        this.ide = ide;
        this.name = name;
        this.answerSetting = answerSetting;

        if (answerSetting != null
                && ide.getSettings().getInt(answerSetting) != 0) {
            // The dialog stays null in this case; showDialog returns the stored answer before it
            // would use the dialog.
            return; // Don't show a dialog if the user specified they don't want
                    // to see it.
        }

        KeyListener keyListener = new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                // Types other than 1 map y or Y to yes() and n or N to no(), including the Yes/Yes
                // to all type.
                if (AskDialog.this.type == 1)
                    return; // Ignore keyTyped "Y" and "N" with OK/Cancel
                switch (e.getKeyChar()) {
                case 'y':
                case 'Y':
                    yes();
                    break;
                case 'n':
                case 'N':
                    no();
                    break;
                }
            }
        };

        this.type = type;
        if (title == null || title.length() == 0) {
            title = ide.getString("TitleFrame");
        }

        // For type 1 the OK and Cancel buttons still call yes() and no(), so they return
        // RESULT_YES and RESULT_NO.
        JButton yes = ide.createButton((type == 1) ? "OK" : "Yes");
        yes.addKeyListener(keyListener);
        yes.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                yes();
            }
        });

        JButton no = ide.createButton((type == 1) ? "Cancel" : "No");
        no.addKeyListener(keyListener);
        no.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                no();
            }
        });

        JButton yesToAll = ide.createButton("YesToAll");
        yesToAll.addKeyListener(keyListener);
        yesToAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                yesToAll();
            }
        });

        JButton cancel = ide.createButton("Cancel");
        cancel.addKeyListener(keyListener);
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });

        Object[] buttons;
        // Every type other than 2 and 3, including 0 and 1, gets two buttons; defaultIndex must be
        // less than the length of this array.
        switch (type) {
        case 2: // Yes, No, Cancel
            buttons = new Object[] { yes, no, cancel };
            break;
        case 3: // Yes, Yes to all, No, Cancel
            buttons = new Object[] { yes, yesToAll, no, cancel };
            break;
        default:
            buttons = new Object[] { yes, no };
            break;
        }

        if (answerSetting != null) {
            dontAskCheckBox = new JCheckBox(ide.getString("CheckBoxDontAskAgain"));
        }
        JOptionPane pane = new JOptionPane(
                MessageDialog.createMessageContent(msg, dontAskCheckBox),
                JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null,
                buttons, buttons[defaultIndex]);
        dialog = pane.createDialog(ide.getFrame(), title);

        Dimension d = dialog.getSize();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The height is capped at seven eighths of the screen height, so a 1080-pixel screen
        // allows at most 945 pixels; the width is capped at the full screen width.
        if (d.height > 7 * screenSize.height / 8)
            d.height = 7 * screenSize.height / 8;
        if (d.width > screenSize.width)
            d.width = screenSize.width;
        dialog.setSize(d);
        dialog.addKeyListener(keyListener);

        if (name != null)
            ide.getHelp().register(dialog, "dialog", name);
    }

    int show() {
        return showDialog(false);
    }

    int showDialog(boolean resizable) {
        // Settings hold the answer plus one, so subtracting 1 gives the RESULT_ code.
        if (answerSetting != null) {
            int rc = ide.getSettings().getInt(answerSetting);
            if (rc != 0) {
                return rc - 1;
            }
        }
        // A resizable dialog has its size and location restored and saved; otherwise only its
        // location. The dialog from JOptionPane is modal, so show() blocks and result is read
        // after the user answers.
        if (resizable) {
            ide.getWindowManager().restoreDialog(name, dialog);
            dialog.show();
            ide.getWindowManager().saveDialog(name, dialog);
        } else {
            ide.getWindowManager().restoreDialogLocation(name, dialog);
            dialog.show();
            ide.getWindowManager().saveDialogLocation(name, dialog);
        }

        return result;
    }
}
