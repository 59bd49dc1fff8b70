package net.rim.ide;

import java.io.UnsupportedEncodingException;
import java.util.Vector;
import java.util.zip.Adler32;

import net.rim.sdk.util.TextUtil;

/**
 * A line of a resource file: a key with a single string value or a list of values,
 * together with a comment, a version, an id and an error state.
 */
class ResourceLine implements Comparable, Cloneable {

  /**
   * -1 is the "no id yet" value. buildOutputLines gives real ids to lines that hold it when a
   * header is written.
   */
  static final int NO_ID = -1;

  /**
   * Written files use the line separator of the host platform.
   */
  static final String LINE_SEPARATOR = System.getProperty("line.separator"); // grab platform-specific line separator

  private static final char NEWLINE = 0x000A;

  private IDE ide;
  // the ResourceFile that contains this line
  private ResourceFile file;
  // visibility of the line in the GUI
  private boolean visible;
  private boolean enabled;
  // true if the line holds a single string value rather than a list of values
  private boolean singleValued = true;
  // comment associated with the line
  private String comment = null;
  // errors
  private String error = null;
  // version of the value
  private long version = 0;
  // id of the line
  private int id = NO_ID;
  // resource key
  private String key = null;
  // string value, valid iff isSingleValue()==true
  private String stringValue = null;
  // string values, valid iff isSingleValue()==false
  private Vector values = new Vector();

  // counts the live instances of this class
  private static ObjectCounter instanceCounter = new ObjectCounter("ResourceLine");

  /**
   * Decrement instance count of this class when destroyed.
   */
  public void finalize() throws Throwable {
    // Keeps the live-instance count in step with the increments made by both constructors.
    instanceCounter.add(-1);
    super.finalize();
  }

  /**
   * Creates a new line with key and value pair.
   */
  ResourceLine(IDE ide, ResourceFile resourceFile, String key, Object value) {
    instanceCounter.add(1);
    this.ide = ide;
    file = resourceFile;
    init(key, value);
  }

  /**
   * Creates a new line.
   */
  ResourceLine(IDE ide, ResourceFile resourceFile) {
    instanceCounter.add(1);
    this.ide = ide;
    file = resourceFile;
  }

  /**
   * Return true if the keys of the two lines are the same.
   * Override equals to compare the string key only
   */
  public boolean equals(Object o) {
    // Lines are equal when their keys match. Value, id and file are ignored, which is what getLine
    // and indexInFile rely on.
    if (!(o instanceof ResourceLine)) {
      return false;
    }
    String thisKey = getKey();
    String thatKey = ((ResourceLine) o).getKey();

    if ((thisKey == null) && (thatKey == null)) {
      return true; // two null keys are assumed to be equal
    }
    if ((thisKey == null) || (thatKey == null)) {
      return false; // exactly one key is null
    }

    return thisKey.equals(thatKey);
  }

  /**
   * Return a copy of this ResourceLine object.
   */
  protected Object clone() {
    ResourceLine rLine = new ResourceLine(ide, file);
    rLine.setIde(ide);
    // Passed as Unicode, so the key, value and comment are copied unchanged instead of converted a
    // second time.
    rLine.setKey(getKey(), true);
    if (!singleValued) {
      // The copy gets its own list, so editing one line's values does not change the other's.
      rLine.applyValue(((Vector) getValue()).clone(), true);
    } else {
      rLine.applyValue(getValue(), true);
    }
    rLine.setId(getId());
    // Must come after applyValue, which overwrites the version with its own result.
    rLine.setVersion(getVersion());
    rLine.setError(getError());
    rLine.setFile(getFile());
    rLine.setComment(getComment(true), true);

    return rLine;
  }

  ResourceLine copy() {
    return (ResourceLine) clone();
  }

  boolean isFileParsed() {
    if (getFile() == null) {
      return false;
    }
    return getFile().isParsed();
  }

  void setIde(IDE ide) {
    this.ide = ide;
  }

  /**
   * Returns the formatted line to write to a file.  Returns null if the line has no
   * key or no file.
   */
  String getFormattedLine() {
    if (getKey() == null) {
      return null;
    }

    return buildLine();
  }

  void reset() {
    comment = null;
    error = null;
    singleValued = true;
    version = 0;
    // The id is set to 0 here, not NO_ID.
    id = 0;
    key = null;
    stringValue = null;
    values.clear();
  }

  /**
   * Sets the id of this line.
   */
  void setId(int id) {
    this.id = id;
  }

  int getId() {
    return id;
  }

  /**
   * Sets the visibility of this line.
   */
  void setVisible(boolean isVisible) {
    visible = isVisible;
  }

  boolean isVisible() {
    return visible;
  }

  /**
   * Build and return the formatted line.
   */
  private String buildLine() {
    String line = null;

    if (isRemoved()) {
    }

    if (file == null) {
      return null;
    }

    if (file.isHeader()) {
      // header lines map the key to the id
      line = buildComment();
      // Header lines map the key to its id with a fixed 0 version: key "TITLE" with id 3 gives
      // "TITLE#0=3;".
      line = line + getKeyText(false) + "#" + 0 + "=" + getId() + ";";
    } else {

      String value;

      if (!isSingleValue()) {
        Vector values = getValuesOf(false);
        int size = values.size();
        StringBuffer buff = new StringBuffer();
        buff.append("{");
        buff.append(LINE_SEPARATOR);

        for (int j = 0; j < size; j++) {
          String escapedValue = (String) values.elementAt(j);
          // Each value is written on its own line, indented four spaces and followed by a comma.
          buff.append("    " + "\"" + escapedValue + "\",");
          buff.append(LINE_SEPARATOR);
        }
        buff.append("};");

        value = buff.toString();
      } else {
        value = "\"" + getStringValueOf(false) + "\";";
      }

      if (value == null) {
        value = "\"\";";
      }

      String versionHex = null;
      if (isFileParsed()) {
        // Lines of a parsed file are written with version "0". Otherwise the stored version is
        // written in hex.
        versionHex = "0";
      } else {
        versionHex = Long.toString(getVersion(), 16);
      }

      if (versionHex == null) {
        versionHex = "0";
      }
      // A single hex digit is written as it is. Longer values get a prefix: 255 gives "0xFF", and
      // -255 gives "-0xFF".
      if (versionHex.length() > 1) {
        if (versionHex.startsWith("-")) {
          versionHex = versionHex.substring(1, versionHex.length());
          versionHex = "-0x" + versionHex.toUpperCase();
        } else {
          versionHex = "0x" + versionHex.toUpperCase();
        }
      }

      line = buildComment();
      line = line + getKeyText(false) + "#" + versionHex + "=" + value;
    }

    return line;
  }

  /**
   * Returns the comment to write before the line as a block comment, one non-empty
   * comment line per row.  Returns an empty String if there is no comment.
   */
  private String buildComment() {
    String text = getComment(true);
    if ((text == null) || (text.length() == 0)) {
      return "";
    }

    // Both CR and LF become newlines. CRLF gives an empty piece, which splitLines drops.
    text = text.replace('\r', NEWLINE);
    text = text.replace('\n', NEWLINE);

    text.indexOf(10);

    Vector lines = splitLines(text);
    int length = lines.size();
    StringBuffer buff = new StringBuffer();

    buff.append("/**");
    buff.append(LINE_SEPARATOR);
    for (int i = 0; i < length; i++) {
      // Each comment line becomes one " * " row inside a block comment.
      buff.append(" * " + unescape((String) lines.elementAt(i)));
      buff.append(LINE_SEPARATOR);
    }
    buff.append(" */");
    buff.append(LINE_SEPARATOR);

    return buff.toString();
  }

  /**
   * Splits the given line using the newline character and trimming whitespace for each
   * line segment. Empty String lines are not added to the result Vector. The resulting
   * Vector contains the line segments.
   */
  private Vector splitLines(String line) {
    Vector lines = new Vector();

    int length = line.length();
    int start = 0;

    for (int i = 0; i < length; i++) {
      char ch = line.charAt(i);
      if (ch == NEWLINE) {
        // Each piece is trimmed. Empty pieces, such as those from blank lines or CRLF, are
        // skipped.
        String part = line.substring(start, i).trim();
        if (part.length() != 0) {
          lines.add(part);
        }
        start = i + 1;
      }
    }

    String remainder = line.substring(start, length).trim();
    if (remainder.length() != 0) {
      lines.add(remainder);
    }

    return lines;
  }

  /**
   * Orders lines by key; lines with a null key come first.
   */
  public int compareTo(Object o) {
    if (o instanceof ResourceLine) {
      if (o == null) {
        return -1;
      }

      String thisKey = getKey();
      String thatKey = ((ResourceLine) o).getKey();

      // Lines with a null key sort first. This matches equals, which treats two null keys as
      // equal.
      if (thisKey == null) {
        return -1; // this null key must come first
      }
      if (thatKey == null) {
        return 1; // that null key must come first
      }

      return thisKey.compareTo(thatKey);
    }
    return -1;
  }

  /**
   * Sets the initial values.
   */
  void init(String key, Object value) {
    this.key = key;
    // The value is set in Unicode form, and a parsed file gives the line a new version.
    applyValue(value, true);
  }

  /**
   * Returns the index of this line in the lines of its file.
   */
  int indexInFile() {
    return file.getLines().indexOf(this);
  }

  String getKeyText(boolean isUnicode) {
    if (isUnicode) {
      return key;
    }
    return unescape(key);
  }

  String getKey() {
    return getKeyText(true);
  }

  void setKey(String key, boolean isUnicode) {
    if (!isUnicode) {
      key = escape(key);
    }

    this.key = key;
  }

  String getError() {
    return error;
  }

  void setError(String error) {
    this.error = error;
  }

  void setValue(Object o) {
    applyValue(o, true);
  }

  /**
   * Sets the value of this line and updates its version.
   *
   * @param o expected value: A Vector containing String values, or a String value
   */
  void applyValue(Object o, boolean isUnicode) {
    if (o == null) {
      // A null value is stored as an empty single value, not as null.
      stringValue = "";
      singleValued = true;
    } else if (o instanceof String) {
      String value = (String) o;

      if (!isUnicode) {
        value = escape(value);
      }

      stringValue = value;
      singleValued = true;
    } else if (o instanceof Vector) {
      Vector newValues = (Vector) o;
      // Replaces the old list. Every element must be a String. stringValue is left as it was.
      values.clear();
      int size = newValues.size();
      for (int j = 0; j < size; j++) {
        String value = (String) newValues.elementAt(j);

        if (!isUnicode) {
          value = escape(value);
        }

        values.add(value);
      }
      singleValued = false;
    } else {
      // Any other value type becomes an error line. This branch needs a non-null ide.
      stringValue = ide.getResourceString("ResourceEditorErrorLoading");
      singleValued = true;
      setError(ide.getResourceString("ResourceEditorErrorLoading"));
    }

    // update the version, as this is a modify operation
    if (isFileParsed()) {
      String newValue = "";
      // A list is hashed through its toString form, e.g. "[a, b]", so both the order and the
      // content of the values change the version.
      o = getValue();

      if (o != null) {
        newValue = o.toString();
      }

      Adler32 hashMaker = new Adler32();
      try {
        hashMaker.update(newValue.getBytes("utf-16"));
      } catch (UnsupportedEncodingException ex) {
        // UTF-16 is a charset every Java platform must support, so this exception is not expected.
        throw new IllegalStateException(ex.toString());
      }

      long lHash = hashMaker.getValue();
      setVersion(lHash);
    } else {
      // Lines of an unparsed file always get version 0.
      if ((getFile() != null) && !getFile().isHeader()) {
        setVersion(0);
      } else {
        setVersion(0);
      }
    }
  }

  /**
   * Safely returns String or Vector, depending on resource format.
   */
  Object getValue() {
    return getValueOf(true);
  }

  Object getValueOf(boolean isUnicode) {
    if (isSingleValue()) {
      return getStringValueOf(isUnicode);
    }
    return getValuesOf(isUnicode);
  }

  String getStringValue() {
    return getStringValueOf(true);
  }

  String getStringValueOf(boolean isUnicode) {
    if (isUnicode) {
      return stringValue;
    }
    return unescape(stringValue);
  }

  Vector getValues() {
    return getValuesOf(true);
  }

  Vector getValuesOf(boolean isUnicode) {
    if (isUnicode) {
      // A copy is returned, so callers cannot change the line's values without going through
      // applyValue.
      return (Vector) values.clone();
    }

    int size = values.size();
    Vector escaped = new Vector();

    for (int i = 0; i < size; i++) {
      escaped.add(unescape((String) values.elementAt(i)));
    }
    return escaped;
  }

  boolean isSingleValue() {
    return singleValued;
  }

  long getVersion() {
    return version;
  }

  void setVersion(long newVersion) {
    if ((getFile() != null) && getFile().isHeader() && (newVersion != 0)) {
      version = 0;
    }
    version = newVersion;
  }

  void touch() {

  }

  private boolean isRemoved() {
    return false;
  }

  void setComment(String msg, boolean isUnicode) {
    if (msg == null) {
      comment = null;
      return;
    }

    if (!isUnicode) {
      msg = escape(msg);
    }

    // The comment is stored after TextUtil.formatComment, not as given.
    comment = TextUtil.formatComment(new StringBuffer(msg));
  }

  String getComment(boolean isUnicode) {
    if (isUnicode) {
      // Never returns null in Unicode form. A missing comment reads as "".
      return comment == null ? "" : comment;
    }
    return unescape(comment);
  }

  void setFile(ResourceFile file) {
    this.file = file;
  }

  ResourceFile getFile() {
    return file;
  }

  /**
   * Turns a single value into a list of values holding that value; a null value gives
   * an empty list.  Does nothing if the line already holds a list.
   */
  void convertToVector() {
    if (!isSingleValue()) {
      return;
    }

    String val = getStringValue();
    Vector vector = new Vector();
    if (val != null) {
      // A null value gives an empty list. Otherwise the list has one element.
      vector.add(val);
    }
    applyValue(vector, true);
  }

  /**
   * Joins a list of values into one string value, each value followed by a space.
   * Does nothing if the line already holds a single value.
   */
  void convertToString() {
    if (isSingleValue()) {
      return;
    }

    Vector v = getValuesOf(true);

    if (v == null) {
      applyValue(((Object) ""), true);
      return;
    }

    StringBuffer buffer = new StringBuffer();
    int size = v.size();

    for (int i = 0; i < size; i++) {
      buffer.append(v.elementAt(i));
      // Each value gets a trailing space: ["a", "b"] gives "a b ".
      buffer.append(" ");
    }

    String single = buffer.toString();
    applyValue(((Object) single), true);
  }

  /**
   * Converts text given in non-Unicode form to the internal Unicode form.
   */
  static String escape(String theString) {
    return TextUtil.toUnicode(theString);
  }

  /**
   * Converts internal Unicode text to its non-Unicode form.
   */
  static String unescape(String theString) {
    return TextUtil.fromUnicode(theString);
  }

  // ---- members the resource editor, the examiner and the database call ----

  /**
   * Put between the values of a list when they are shown as one text.
   */
  static final String valueSeparator = "\n";

  void setValue(Object o, boolean isUnicode) {
    applyValue(o, isUnicode);
  }

  String getKey(boolean isUnicode) {
    return getKeyText(isUnicode);
  }

  String getKeyString(boolean isUnicode) {
    return getKeyText(isUnicode);
  }

  String getKeyId() {
    return getKey();
  }

  String getHeaderText(boolean isUnicode) {
    return getKeyText(isUnicode);
  }

  Vector getValues(boolean isUnicode) {
    return getValuesOf(isUnicode);
  }

  Vector getValueList() {
    return getValues();
  }

  String getValueString(boolean isUnicode) {
    return getStringValueOf(isUnicode);
  }

  String getEditableText(boolean isUnicode) {
    return getStringValueOf(isUnicode);
  }

  /**
   * The value as one text: a list shows its values joined by valueSeparator.
   */
  String getValueText(boolean isUnicode) {
    if (isSingleValue()) {
      return getStringValueOf(isUnicode);
    }
    StringBuffer sb = new StringBuffer();
    Vector v = getValuesOf(isUnicode);
    for (int i = 0; i < v.size(); i++) {
      if (i > 0) {
        sb.append(valueSeparator);
      }
      sb.append(v.elementAt(i));
    }
    return sb.toString();
  }

  String getText() {
    return getValueText(true);
  }

  /**
   * Text typed into a value cell is in file form.
   */
  static String parseEditedText(String text) {
    return text;
  }

  static String escapedToUnicode(String text) {
    return escape(text);
  }

  String getComments(boolean isUnicode) {
    return getComment(isUnicode);
  }

  void setComments(String text, boolean isUnicode) {
    setComment(text, isUnicode);
  }

  String getDescription(boolean isUnicode) {
    return getComment(isUnicode);
  }

  /**
   * Single values are edited in their cell; lists in the AlterResourcePanel.
   */
  boolean isEditable() {
    return isSingleValue();
  }

  boolean isSingle() {
    return isSingleValue();
  }

  boolean isSingleValued() {
    return isSingleValue();
  }

  void makeMultiple() {
    convertToVector();
  }

  void makeSingle() {
    convertToString();
  }

  /**
   * True if the line holds no value: an empty string or an empty list.
   */
  boolean isNullEntry() {
    return isSingleValue() ? ((stringValue == null) || (stringValue.length() == 0)) : values.isEmpty();
  }

  /**
   * True for a line of the original-locale file.
   */
  boolean isOriginal() {
    return isFileParsed();
  }

  long getHash() {
    return getVersion();
  }

  // set for a line that is not yet in a file of its locale
  private java.util.Locale locale;

  java.util.Locale getLocale() {
    if (locale != null) {
      return locale;
    }
    return (getFile() == null) ? null : getFile().resolveLocale();
  }

  void setLocale(java.util.Locale locale) {
    this.locale = locale;
  }

  void markChanged() {
    if (getFile() != null) {
      getFile().setChanged(true);
    }
  }

  /**
   * A value typed on the editor's new row is held until its key is stored; null drops it.
   */
  void setPending(Object value) {
    if (value != null) {
      applyValue(value, false);
    }
  }

  void setResourceDb(ResourceDB file) {
    setFile(file);
  }
}
