package net.rim.ide;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Verifies that a text field of the objects view holds an integer.
 */
class IntegerFieldVerifier extends InputVerifier
{
    /**
     * the view that owns the verified field
     */
    private final ObjectsContents owner;

    IntegerFieldVerifier(ObjectsContents owner)
    {
        this.owner = owner;
    }

    public boolean verify(JComponent input)
    {
        JTextField tf = (JTextField)input;

        // verify that the content can be converted to an int, otherwise
        // show an error.
        try {
            String text = tf.getText().trim();

            // if empty is acceptable
            if (0 == text.length()) return true;

            // may throw exception
            Integer.parseInt(text);

        } catch ( Throwable ex ) {
            // clear the field and report the invalid entry
            tf.setText("");
            owner.ide.showMessage(owner.ide.getResourceString("ObjectsProcessInvalidEntry"));
        }

        // Always returns true, so focus is never held in the field. An entry that does not parse
        // as an int is cleared and reported instead, and blank text is accepted.
        return true;
    }

}
