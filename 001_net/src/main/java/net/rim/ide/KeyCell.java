package net.rim.ide;

import java.util.Vector;

import net.rim.ide.core.ObjectCounter;
import net.rim.ide.core.Util;

/**
 * Maintains information about a single key [row, column] contained in a key map.
 * For example, the key map table:
 *
 * abc   def
 * GHI   JKL
 *
 * Holds 4 KeyCell instances:
 *   KeyCell [0,0] contains "abc"
 *   KeyCell [0,1] contains "def"
 *   KeyCell [1,0] contains "GHI"
 *   KeyCell [1,1] contains "JKL"
 *
 */
class KeyCell {
  /**
   * Platform line separator, used only when writing comment blocks; splitting always uses
   * NEWLINE_CHAR.
   */
  static final String NEWLINE = System.getProperty("line.separator");
  private static final char NEWLINE_CHAR = '\n';
  
  /**
   * Reference to the row in the keymap file, this keycell belongs to
   */
  private KeyLine keyLine;

  /**
   * The 'code' of the key, IE the letter represented by the key
   */
  private String keyCode;

  /**
   * The 'status' of the key, IE the modifier such as 'shift' or 'alt'
   */
  private String status;

  /**
   * The 'value' of the key-status combination, IE the character represented
   * when the key is pressed together with the status
   */
  private String value;

  /**
   * The keymap specification allows comments to be added. Any comments will be
   * placed formatted and included near each key.
   */
  private String comment;
  
  // flag for telling whether the value (+comment?) are escaped or are just plain unicode
  private boolean valueEscaped = false;

  /**
   * Error associated with this cell.
   */
  private String error;

  public void finalize() throws Throwable {
    ObjectCounter.remove(this);
    super.finalize();
  }

  /**
   * Create a new keycell, omitting an explicit value.  Set the value to ""
   * @param keyLine - the KeyLine instance this KeyCell belongs to
   * @param keyCode - the key europa name
   * @param status - the status europa name
   */
  KeyCell(KeyLine keyLine, String keyCode, String status) {
    // A cell built here has an empty value, for which buildSourceLine returns null until a value
    // is set.
    ObjectCounter.add(this);
    this.keyLine = keyLine;
    this.keyCode = keyCode;
    this.status = status;
    this.value = "";
  }

  /**
   * Create a new keycell, with all values supplied
   * @param keyLine - the KeyLine instance this KeyCell belongs to
   * @param keyCode - the key europa name
   * @param status - the status europa name
   * @param value - the java literal of the character mapped to the key
   */
  KeyCell(KeyLine keyLine, String keyCode, String status, String value) {
    ObjectCounter.add(this);
    this.keyLine = keyLine;
    this.keyCode = keyCode;
    this.status = status;
    this.value = value;
  }

  /**
   * Returns the associated keyLine
   */
  KeyLine getKeyLine() {
    return keyLine;
  }

  /**
   * Sets the associated keyLine
   */
  void setKeyLine(KeyLine kl) {
    keyLine = kl;
  }

  /**
   * Returns the key
   * @param isUnicode - key format indicator: unicode vs. escaped
   */
  String getKey(boolean isUnicode) {
    String status = getStatus(isUnicode);
    String keyCode = getKeyCode(isUnicode);
    return KeyMapUtil.makeKey(status, keyCode);
  }

  /**
   * Returns the key - unicode version
   */
  String getKey() {
    return getKey(true);
  }

  /**
   * Returns the keyCode
   * @param isUnicode - keyCode format indicator: unicode vs. escaped
   */
  String getKeyCode(boolean isUnicode) {
    if (!isUnicode) {
      return KeyMapUtil.unicodeToEscaped(keyCode);
    } else {
      return keyCode;
    }
  }

  /**
   * Returns the keyCode - unicode version
   */
  String getKeyCode() {
    return getKeyCode(true);
  }

  /**
   * Returns the status
   * @param isUnicode - status format indicator: unicode vs. escaped
   */
  String getStatus(boolean isUnicode) {
    if (!isUnicode) {
      return KeyMapUtil.unicodeToEscaped(status);
    } else {
      return status;
    }
  }

  /**
   * Returns the status - unicode version
   */
  String getStatus() {
    return getStatus(true);
  }

  /**
   * Returns the value
   * @param isUnicode - value format indicator: 'unicode' vs. 'escaped'
   */
  String getValue(boolean isUnicode) {
    if (!isUnicode) {
      return KeyMapUtil.unicodeToEscaped(value, valueEscaped);
    }
    else {
      return value;
    }
  }

  /**
   * Returns the value - unicode version
   */
  String getValue() {
    return getValue(true);
  }


  /**
   * With isUnicode false the input goes through escapedToUnicode, so the setters store the unicode
   * form and the getters escape again on request.
   */
  void setValue(String value, boolean isUnicode) {
    if (!isUnicode) {
      this.value = KeyMapUtil.escapedToUnicode(value);
    }
    else {
      this.value = value;
    }
  }

  void setKeyCode(String keyCode, boolean isUnicode) {
    if (!isUnicode) {
      this.keyCode = KeyMapUtil.escapedToUnicode(keyCode);
    }
    else {
      this.keyCode = keyCode;
    }
  }

  void setStatus(String status, boolean isUnicode) {
    if (!isUnicode) {
      this.status = KeyMapUtil.escapedToUnicode(status);
    }
    else {
      this.status = status;
    }
  }

  /**
   * Returns any errors associated with this KeyCell
   */
  String getError() {
    return error;
  }

  /**
   * Sets the error associated with this KeyCell
   */
  void setError(String error) {
    this.error = error;
  }

  /**
   * Returns the comment string for this Java String literal in this cell.
   * @param isUnicode - comment format indicator: 'unicode' vs. 'escaped'
   */
  String getComment(boolean isUnicode) {
    if (!isUnicode) {
      return KeyMapUtil.unicodeToEscaped(comment);
    }
    else {
      return comment;
    }
  }

  /**
   * Sets the comment string for this Java String literal in this cell.
   * @param isUnicode - comment format indicator: unicode vs. escaped
   */
  void setComment(String msg, boolean isUnicode) {
    // null clears the comment; otherwise it is converted when escaped and stored as Util.trim
    // returns it.
    if (msg == null) {
      this.comment = null;
    } else {
      if (!isUnicode) {
        msg = KeyMapUtil.escapedToUnicode(msg);
      }
      this.comment = Util.trim(new StringBuffer(msg));
    }
  }
  
  String getSourceLine() {
    return buildSourceLine();
  }

  /**
   * Yields null for an empty or missing value. Otherwise: the comment block, the escaped key,
   * "#0=", then the escaped value quoted and ended by ';'; if getKey(false) gives "K" and
   * getValue(false) gives "x", the line ends K#0="x";.
   */
  private String buildSourceLine() {
    String line = null;
    
    if (value == null)
      return null;
    if (value.equals(""))
      return null;
    
    // From here value is this local string; the field was checked only above.
    String value = "";
    value = "\"" + this.getValue(false) + "\";";
    if (value == null) {
      // null values are not allowed. Default them to
      // blank string literals
      value = "\"\";";
    }

    // Get comment text, if there is any.
    line = buildCommentBlock();

    line += this.getKey(false) + "#0=" + value;
    return line;
  }

  private String buildCommentBlock() {
    String comment = this.getComment(true);
    
    if (comment == null || comment.length() == 0) {
      return "";
    }

    comment = comment.replace('\r', '\n');
    comment = comment.replace('\n', NEWLINE_CHAR);
    int comIndex = comment.indexOf('\n');
    
    Vector lines = splitLines(comment);

    int length = lines.size();
    StringBuffer buff = new StringBuffer();
    buff.append("/**");
    buff.append(NEWLINE);
    for (int i=0; i<length; i++) {
      buff.append(" * " + KeyMapUtil.unicodeToEscaped((String)lines.elementAt(i)));
      buff.append(NEWLINE);
    }
    buff.append(" */");
    buff.append(NEWLINE);

    return buff.toString();
  }

  /**
   * Splits at '\n', trims each piece and drops blank ones; text after the last '\n' is kept as a
   * final line.
   */
  private Vector splitLines(String line) {
    Vector lines = new Vector();

    int start = 0;    
    int length = line.length();
    
    for (int i=0; i<length; i++) {
      char c = line.charAt(i);
      if (c == NEWLINE_CHAR) {
        String l = line.substring(start, i);
        l = l.trim();
        if (l.length() != 0) {
          lines.add(l);
        }
        start = i+1;
      }
    }

    String remainder = line.substring(start, length);
    remainder = remainder.trim();
    if (remainder.length() != 0) {
      lines.add(remainder);
    }

    return lines;
  }
}
