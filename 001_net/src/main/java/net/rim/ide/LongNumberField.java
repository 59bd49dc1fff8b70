/*
 * A text field holding a long value, shown as decimal or as "0x"-prefixed hex, and read back with
 * Long.decode, which accepts either form, so "0x1f" and "31" both give 31.
 */
package net.rim.ide;

import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * Numeric field for longs.
 */
 
class LongNumberField extends JTextField
{
    private boolean hex;

    LongNumberField( long v, int cols, boolean h )
    {
        super( cols );
        hex = h;
        // Runs after hex is assigned, so the first text already uses the chosen base.
        setValue( v );
    }

    LongNumberField( long v, int cols )
    {
        this( v, cols, false );
    }

    long getValue()
    {
        try
        {
            // Text that Long.decode rejects, including an empty field, yields 0 after
            // Util.reloadEditor is called.
            return Long.decode( getText() ).longValue();
        }
        catch ( NumberFormatException e )
        {
            Util.reloadEditor();
            return 0;
        }
    }

    void setValue( long v )
    {
        if ( hex )
        {
            setText( "0x" + Long.toHexString( v ) );
        }
        else
        {
            setText( Long.toString( v ) );
        }
    }

    protected Document createDefaultModel()
    {
        return new NumberDocument();
    }

}
