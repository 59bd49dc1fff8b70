/*
 * Builds a JOptionPane dialog around a message. It has an OK button and, when a property key is
 * given, a DontTell button that sets that key to true before closing. Callers construct the object
 * and then call showDialog. The static createMessageContent turns a string or an array into a
 * panel of stacked items, and other dialogs can call it too.
 */
package net.rim.ide;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Message dialog with an OK button and an optional DontTell button.
 */
class MessageDialog {
    private JDialog dialog;
    /**
     * Property key stored by DontTell. When it is null, the DontTell button is left out.
     */
    private String dontTellKey;
    private IDE ide;

    MessageDialog(IDE ide, Object msg, String dontTellOption, String title, int type) {
        this.ide = ide;
        dontTellKey = dontTellOption;

        JButton ok = this.ide.createButton("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });

        JButton dontTell = this.ide.createButton("DontTell");
        dontTell.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if( dontTellKey != null )
                    MessageDialog.this.ide.getProperties().setBoolean(dontTellKey, true);
                dialog.dispose();
            }
        });

        Object buttons[];
        if( dontTellOption != null ) // can be null: dialog will not have the
			{                            // DontTell button
            buttons = new Object[] {ok, dontTell};
        } else {
            buttons = new Object[] {ok};
        }
        // OK, at buttons[0], is the initial selection. The title is a resource key resolved
        // through getString.
        JOptionPane pane = new JOptionPane(createMessageContent(msg, null), type, JOptionPane.DEFAULT_OPTION, null, buttons, buttons[0]);
        dialog = pane.createDialog(this.ide.getMainFrame(), this.ide.getString(title) );
    }

    void showDialog() {
        dialog.show();
    }

    /**
     * A String is first passed through Util.splitAndWrapLines, and that result then goes through
     * the same checks as any other msg. An array becomes a vertical panel with a gap before each
     * item. Items that are not Components become black JLabels of their toString, and extra is
     * appended last.
     */
    static Object createMessageContent(Object msg, Component extra) {
        if(msg instanceof String) {
            msg = Util.splitAndWrapLines((String)msg);
        }
        if(msg instanceof Object[]) {
            Object[] controls = (Object[])msg;
            JPanel panel = OptionsPanel.createVerticalPanel();
            for(int i = 0; i < controls.length; i++) {
                panel.add(OptionsPanel.createVerticalGap());
                if(controls[i] instanceof JComponent) {
                    JComponent c = (JComponent)controls[i];
                    // Zero alignment pins each component to the left and top edge, so mixed items
                    // line up in the vertical panel.
                    c.setAlignmentX(0.0f);
                    c.setAlignmentY(0.0f);
                }
                if(controls[i] instanceof Component) {
                    panel.add((Component)controls[i]);
                } else {
                    JLabel l = new JLabel(controls[i].toString());
                    l.setForeground(Color.black);
                    panel.add(l);
                }
            }
            if(extra != null) {
                if(extra instanceof JComponent) {
                    ((JComponent)extra).setAlignmentX(0.0f);
                    ((JComponent)extra).setAlignmentY(0.0f);
                }
                panel.add(extra);
            }
            OptionsPanel.addPanelBorder(panel);

            // Above ten items, for example eleven wrapped lines, the panel is wrapped in a scroll
            // pane instead of being returned directly.
            if(controls.length > 10) {
                return new JScrollPane(new ScrollSavvyPanel(panel));
            }
            return panel;
        }

        // single message
        if(extra == null) {
            // Any msg that is neither a String nor an array is returned unchanged for JOptionPane
            // to display.
            return msg;
        }

        // A single message plus extra becomes a two-element array, which JOptionPane stacks.
        Object controls[] = new Object[2];
        controls[0] = msg;
        controls[1] = extra;
        return controls;
    }
}
