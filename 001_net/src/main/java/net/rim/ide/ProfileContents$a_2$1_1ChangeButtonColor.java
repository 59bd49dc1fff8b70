/*
 * Lets the user pick a new background color for the clicked button in a Swing color dialog. The
 * dialog sits on the owner's frame, takes its title from the OptionsPickColor resource and starts
 * from the button's current color. It opens only after the debugger's mustBePaused check passes,
 * and any IDEError goes to the IDE.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;

/** Listener on the button for choosing a color. */
class ProfileContents$a_2$1_1ChangeButtonColor implements ActionListener
{
    private final ProfileContents.a_2 owner;

    ProfileContents$a_2$1_1ChangeButtonColor( ProfileContents.a_2 a_ ) 
    {
        owner = a_;
    }

    public void actionPerformed( final ActionEvent e )
    {
        try {
            owner.this$0._ide.getDebugger().mustBePaused();
            JButton button = (JButton)e.getSource();
            Color c = JColorChooser.showDialog( owner.this$0._frame,
                                                owner.this$0._ide.getResource( "OptionsPickColor" ),
                                                button.getBackground() );
            // showDialog returns null when the dialog is cancelled, so the button keeps its old
            // color.
            if ( c != null ) {
                button.setBackground( c );
            }
        } catch ( IDEError idee ) {
            owner.this$0._ide.error( idee );
        }
    }
}
