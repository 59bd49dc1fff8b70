/*
 * Lets the user recolor the clicked button through a color chooser dialog, but only after the
 * debugger's command state check passes; if it fails, the error is shown and no dialog opens.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;

class ColorPickListener implements ActionListener {
    private final ProfileContents.ProfileTab tab; 
    ColorPickListener(ProfileContents.ProfileTab tab) {
        this.tab = tab;
    }
    public void actionPerformed(ActionEvent e) {
        try {
        	tab.profile.ide.getDebugger().checkCommandState();
        } catch (final IDEError idee) {
        	tab.profile.ide.showIdeError(idee);
        	return;
        }
        
        JButton button = (JButton) e.getSource();

        Color c = JColorChooser.showDialog(
            tab.profile.frame,
            tab.profile.ide.getResourceString("OptionsPickColor"),
            button.getBackground());
        // A cancelled dialog returns null, so the button keeps its color.
        if (c != null) {
            button.setBackground(c);
        }
    }

}
