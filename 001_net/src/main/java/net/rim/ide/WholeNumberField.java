/*
 * A text field for an int, shown in decimal or as 0x hex, whose document model is a
 * NumberDocument. getValue parses the text with decode and falls back to 0, after
 * Util.reloadEditor, on text that will not parse.
 */
package net.rim.ide;

import javax.swing.JTextField;
import javax.swing.text.Document;

class WholeNumberField extends JTextField {

   private boolean hex;

   WholeNumberField(int value, int columns, boolean useHex) {
      super(columns);
      hex = useHex;
      setValue(value);
   }

   WholeNumberField(int value, int columns) {
      this(value, columns, false);
   }

   int getValue() {
      try {
         // Hex goes through Long because setValue(-1) writes "0xffffffff", which Integer.decode
         // rejects; Long.decode gives 4294967295 and the int cast restores -1.
         if (hex) return (int) Long.decode(getText()).longValue();
         return Integer.decode(getText()).intValue();
      } catch (NumberFormatException e) {
         Util.reloadEditor();
         return 0;
      }
   }

   void setValue(int value) {
      if (hex) setText("0x" + Integer.toHexString(value));
      else setText(Integer.toString(value));
   }

   protected Document createDefaultModel() {
      return new NumberDocument();
   }

}
