/*
 * Replaces entry 0 of owner.long_ with the fo element at case_'s selected index, but only once the
 * debugger's mustBePaused check passes. Any IDEError raised along the way goes to the IDE's error
 * method.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Replaces the first list entry with the entry chosen in the index combo box.
 */
class ProfileContents$a_2$1 implements ActionListener
{
    private final ProfileContents contents;
    private final ProfileContents.a_2 owner;
    
    ProfileContents$a_2$1( ProfileContents.a_2 a_, ProfileContents profileContents ) 
    {
        owner = a_;
        contents = profileContents;
    }

    public void actionPerformed( final ActionEvent e )
    {
        try {
            // If this check throws, none of the steps below run and the list stays as it was.
            owner.this$0._ide.getDebugger().mustBePaused();
            // Saves char_'s selected index so it can be set back after the list edit.
            int selection = owner.char_.getSelectedIndex();
            owner.long_.removeElementAt( 0 );
            // If case_ has index 2 selected, fo[2] becomes the first entry in place of the old
            // one, so the list length does not change.
            owner.long_.insertElementAt( owner.this$0.fo[owner.case_.getSelectedIndex()], 0 );
            owner.char_.setSelectedIndex( selection );
        } catch ( IDEError idee ) {
            owner.this$0._ide.error( idee );
        }   
    }
}
