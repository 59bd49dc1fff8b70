/*
 * Replaces row 0 of the tab's item list with the profile choice selected in the tab's choice
 * control, once the debugger's command state check passes.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ListSwapListener implements ActionListener {	
	private final ProfileContents.ProfileTab tab; 	
    ListSwapListener(ProfileContents.ProfileTab tab) {
    	this.tab = tab;
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
		try {
			tab.profile.ide.getDebugger().checkCommandState();
		} catch (final IDEError idee) {
			tab.profile.ide.showIdeError(idee);
			return;
        }
        // swap out column 1 (row 0)
        int selection = tab.list.getSelectedIndex();
        // The list's selected index is saved before the remove and insert and restored after them.
        tab.items.removeElementAt(0);
        tab.items.insertElementAt(tab.profile.choices[tab.choice.getSelectedIndex()], 0);
        tab.list.setSelectedIndex(selection);
    }
}
