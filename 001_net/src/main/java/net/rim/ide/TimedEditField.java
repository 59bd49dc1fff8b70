package net.rim.ide;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Text field that calls its listener once the text has stopped changing for the timeout.
 */
public class TimedEditField extends JTextField
{

    TimedEditListener    _listener;
    Timer            _timer;
    IDE              _ide;
    
    public void keyPressed()
    {
        // Every edit restarts the countdown, so typing quickly fires just once after the last
        // change.
        _timer.restart();
    }
    
    /**
     * Creates a new TimedEditField with the passed listener and timeout.
     * @param ide a reference to the IDE instance
     * @param listener notified once the timeout has passed
     * @param timeout The length of time in ms to wait for no change before
     * notifying the listener.
     */    
    TimedEditField( IDE ide, TimedEditListener listener, int timeout )
    {
        super();
        _listener = listener;
        _ide = ide;
        getDocument().addDocumentListener( new DocumentListener()
        {
            public void changedUpdate( DocumentEvent e )
            {
                keyPressed();
            }
            
            public void insertUpdate( DocumentEvent e )
            {
                keyPressed();
            }
            
            public void removeUpdate( DocumentEvent e )
            {
                keyPressed();
            }
        } );
        
        _timer = new Timer( timeout, new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                if( _listener != null )
                    _listener.timedEditFired();
            }
        } );
        // Fires once per pause in editing, not every timeout.
        _timer.setRepeats( false );
    }

    void stop()
    {
        _timer.stop();
        // Cleared so a timer already running no longer reaches the listener.
        _listener = null;
        getCaret().setBlinkRate( 0 );
    }
}
