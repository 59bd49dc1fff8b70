package net.rim.ide;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document of WholeNumberField and LongNumberField: it takes only the characters of a number in
 * the forms Integer.decode and Long.decode read (sign, decimal or 0x/# hex digits). Other typed
 * text is dropped with a beep.
 */
class NumberDocument extends PlainDocument {

    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        // A null insert is ignored.
        if (str == null) return;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Hex digits, x, X, #, + and - are accepted, in any order; "1-2" is let through here,
            // and the decode fails later.
            if (Character.digit(c, 16) < 0 && "xX#+-".indexOf(c) < 0) {
                Util.beep();
                // One bad character drops the whole inserted string, so a paste holding a space
                // inserts nothing.
                return;
            }
        }
        super.insertString(offs, str, a);
    }
}
