/*
 * Keeps the IDE's settings in a Properties table whose values are either Strings or Vectors of
 * Strings, and reads and writes them in a line-based file of its own format. store writes a header
 * line, a comment line, then each key in sorted order, as "key=value" for a string or as a "[key"
 * line, one element per line and a closing "]" for a vector. load requires that header line and
 * rebuilds both kinds, expanding the %homepath% and %cr% placeholders. Typed getters and setters
 * encode ints, longs, doubles, booleans, colours, fonts, bytes and hashtables as strings or
 * vectors. Ints also pass through intCache, which setInt, getInt and removeKey keep in step. The
 * aliases near the end forward to these members, and the static helpers keep a dialog's size in
 * the IDE's properties.
 */
package net.rim.ide;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JDialog;

import net.rim.ide.core.InvalidPropertyFileException;

/**
 * The subclass of Properties used by the IDE, supporting string and vector valued entries.
 */
public class IDEProperties extends Properties {
    // Note escaped newlines will be embedded if they exist in the property values in the IDE
    private String[] placeholderKeys = {"%homepath%", "%cr%"};
    /**
     * Matched by index with placeholderKeys, so the two arrays must keep the same order and
     * length.
     */
    private String[] placeholderValues; // %homepath% is set in constructor; %cr% is "\n"

    /**
     * Turns each newline into %cr% so that a value stays on one line of the file, and load turns
     * it back; for example "a\nb" is written as "a%cr%b".
     */
    private String escapeNewlines(String value) {
        if (value.indexOf("\n") == -1) {
            return value;
        }
        return Util.replaceAll(value, "\n", "%cr%");
    }

    /**
     * Replaces each placeholder key with the value at the same index, %homepath% first and %cr%
     * second, and skips the work when there is no '%'; for example "%cr%x" becomes "\nx".
     */
    private String expandPlaceholders(String value) {
        if (value.indexOf("%") == -1) {
            return value;
        }
        for (int i = 0; i < placeholderKeys.length; i++) {
            value = Util.replaceAll(value, placeholderKeys[i], placeholderValues[i]);
        }
        return value;
    }

    /**
     * Constructor.
     */
    IDEProperties(IDE ide) {
        // Built here from the install directory, so the placeholders are ready before any load
        // call.
        placeholderValues = new String[] {ide.getInstallDir(), "\n"};
        this.ide = ide;
        intCache = new ToIntHashtable();
    }

    /**
     * Replaces the Properties format with this class's own; values that are neither String nor
     * Vector are not written. The caller owns outStream, and this method does not close it.
     */
    public void store(OutputStream outStream, String header) throws IOException {
        // Overridden to add a nice header and order the keys
        Object[] keys = keySet().toArray();
        // Sorting keeps the file's key order stable from one save to the next.
        Util.sortArray(keys);

        PrintStream out = new PrintStream(outStream);
        // load rejects any file whose first line is not exactly this.
        out.println(HEADER_LINE);
        out.print("# ");
        out.println(header);
        for (int i = 0; i < keys.length; i++) {
            String key = (String)keys[i];
            Object value = get(key);
            if (value instanceof String) {
                // Don't save out empty properties
                if (((String)value).length() != 0) {
                    out.print(key);
                    out.print("=");
                    out.println(escapeNewlines((String)value));
                }
            } else if (value instanceof Vector) {
                Vector v = (Vector)value;
                // For example, key "Paths" holding ["a", "b"] is written as the four lines
                // "[Paths", "a", "b", "]".
                out.print("[");
                out.println(key);
                for (int j = 0; j < v.size(); j++) {
                    out.println(escapeNewlines(v.elementAt(j).toString()));
                }
                out.println("]");
            }
        }
    }

    /**
     * Adds entries to the table and overwrites entries with the same key, but does not clear the
     * table first. An empty file returns without error and adds nothing.
     */
    public void load(File file) throws IOException {
        FileInputStream input = new FileInputStream(file);
        // The buffer is sized to the byte count that available() reports, with 1 as the floor for
        // an empty file, because BufferedReader rejects a size of 0.
        BufferedReader reader = new BufferedReader(new InputStreamReader(input),
                Math.max(1, input.available()));
        try {
            String line = reader.readLine();
            if (line == null) {
                return;
            }

            // The finally block still closes the reader when this exception is thrown.
            if (!line.equals(HEADER_LINE)) {
                throw new InvalidPropertyFileException(
                        Util.format1(ide.getResourceString("ErrorInvalidPropertyFile"), file.getName()));
            }

            while (true) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }

                // Ignore blank/comment lines
                if (line.length() == 0 || line.charAt(0) == '#') {
                    // Also skips the '#' line that store writes after the header.
                    continue;
                }
                // Everything after '[' is the key. Every line up to "]" becomes an element with
                // its placeholders expanded, and blank or '#' lines inside the block are kept as
                // elements.
                if (line.charAt(0) == '[') {
                    String key = line.substring(1);
                    Vector v = new Vector();
                    while (true) {
                        line = reader.readLine();
                        if (line == null) {
                            // End of file before "]" prints the message and throws. Entries read
                            // before this point stay in the table, but this vector is dropped.
                            String msg = Util.format1(
                                    ide.getResourceString("ErrorCorruptPropertyFile"), file.getName());
                            Util.printlnObject(msg);
                            throw new IOException(msg);
                        } else if (line.equals("]")) {
                            break;
                        } else {
                            v.addElement(expandPlaceholders(line));
                        }
                    }
                    // Overwrite any previous one
                    put(key, v);
                } else {
                    // The line is split at the first '=', so a value may itself contain '='; for
                    // example "a=b=c" gives key "a" and value "b=c".
                    int equal = line.indexOf('=');
                    if (equal == -1) {
                        // Degenerate as its dropped anyway
                        put(line, "");
                    } else if (line.indexOf("%") == -1) {
                        // Most likely case -> Fast avoidance
                        put(line.substring(0, equal), line.substring(equal + 1));
                    } else {
                        // Placeholders are expanded in the value only, never in the key.
                        put(line.substring(0, equal), expandPlaceholders(line.substring(equal + 1)));
                    }
                }
            }
        } finally {
            reader.close();
        }
        // Hashtable.rehash enlarges the table's capacity after the bulk insert.
        rehash();
    }

    /**
     * Stored as the vector that Util.flattenHashtable builds, and read back through
     * Util.vectorToHashtable in getHashtable.
     */
    void setHashtable(String name, Hashtable hash) {
        setVector(name, Util.flattenHashtable(hash));
    }

    Hashtable getHashtable(String name) {
        return Util.vectorToHashtable(getVector(name));
    }

    /**
     * Stores only the keys of hash, in its enumeration order; getKeyHashtable rebuilds a table
     * that maps each key to itself.
     */
    void setKeys(String name, Hashtable hash) {
        Vector v = new Vector();
        Enumeration enumeration = hash.keys();
        while (enumeration.hasMoreElements()) {
            v.addElement(enumeration.nextElement());
        }
        setVector(name, v);
    }

    Hashtable getKeyHashtable(String name) {
        Vector v = getVector(name);
        Hashtable hash = new Hashtable();
        // Duplicate elements collapse into one entry.
        for (int i = 0; i < v.size(); i++) {
            Object o = v.elementAt(i);
            hash.put(o, o);
        }
        return hash;
    }

    /**
     * Stores a new vector of the elements' toString values, so store can write them and later
     * changes to v do not reach the table.
     */
    void setVector(String name, Vector v) {
        Vector newV = new Vector();
        for (int i = 0; i < v.size(); i++) {
            newV.addElement(v.elementAt(i).toString());
        }
        put(name, newV);
    }

    /**
     * A missing key gives a fresh empty vector that is not stored, so changes to it are lost. A
     * stored vector is returned itself, so changes to it edit the property directly.
     */
    Vector getVector(String name) {
        Object value = get(name);
        if (value == null) {
            return new Vector();
        }
        if (value instanceof String) {
            // Convert a single string value and store it in vector form
            remove(name);
            // A string value, such as one loaded from "key=a;b", is split and replaced in the
            // table by its vector form.
            Vector v = Util.splitSemicolons((String)value);
            setVector(name, v);
            // What is returned is the split result, not the copy that setVector stores.
            return v;
        }
        return (Vector)value;
    }

    void setBytes(String name, byte[] bytes) {
        String str = "";
        for (int i = 0; i < bytes.length; i++) {
            // & 0xff maps a negative byte into 0..255 before it is written as two hex digits; for
            // example -1 becomes 255.
            str = str + Util.toHex(bytes[i] & 0xff, 2);
        }
        setString(name, str);
    }

    /**
     * Reads two hex digits per byte. An odd trailing digit is ignored because len rounds down, a
     * missing key gives an empty array, and non-hex text throws NumberFormatException.
     */
    byte[] getBytes(String name) {
        String str = getString(name);
        int len = str.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            // The (byte) cast wraps values above 127, so "ff" gives 255 and then -1.
            bytes[i] = (byte)Integer.parseInt(str.substring(0, 2), 16);
            str = str.substring(2);
        }
        return bytes;
    }

    /**
     * Overloads Hashtable.containsKey(Object) and is true for both string and vector values.
     */
    boolean containsKey(String name) {
        return (get(name) != null);
    }

    String getString(String name) {
        // Properties.getProperty yields null for a value that is not a String, so a vector-valued
        // key reads as "".
        String str = getProperty(name);
        if (str == null) {
            return "";
        }
        return str;

    }

    void removeKey(String name) {
        // Drops the cached int too, so that getInt cannot return a number for a key that is gone.
        intCache.remove(name);
        remove(name);
    }

    void setString(String name, String value) {
        // Null is stored as "" because Hashtable refuses null values. Empty values stay in memory,
        // but store does not write them.
        if (value == null || value.length() == 0) {
            setProperty(name, "");
        } else {
            setProperty(name, value);
        }
    }

    void setColor(String name, Color color) {
        // Written as decimal "red,green,blue", for example "255,128,0".
        setString(name, color.getRed() + "," + color.getGreen() + "," + color.getBlue());
    }

    Color getColor(String name) {
        String rgb = getString(name);
        // Any failure returns null: a missing key, fewer than three parts, non-numeric text, or a
        // part outside 0..255, which the Color constructor rejects.
        try {
            StringTokenizer tokenizer = new StringTokenizer(rgb, ",");
            int red = Integer.parseInt(tokenizer.nextToken());
            int green = Integer.parseInt(tokenizer.nextToken());
            int blue = Integer.parseInt(tokenizer.nextToken());
            return new Color(red, green, blue);
        } catch (Throwable e) {
        }
        return null;
    }

    Color getColorOrDefault(String name, Color defaultColor) {
        Color color = getColor(name);
        if (color == null) {
            color = defaultColor;
            // The default is written back so that it is saved on the next store.
            setColor(name, color);
        }
        return color;
    }

    Color getColorWithDefault(String name, int defaultRed, int defaultGreen, int defaultBlue) {
        return getColorOrDefault(name, new Color(defaultRed, defaultGreen, defaultBlue));
    }

    /**
     * Uses the three keys name+"Font", name+"FontSize" and name+"FontStyle"; a null font removes
     * all three.
     */
    void setFont(String name, Font font) {
        if (font == null) {
            removeKey(name + "Font");
            removeKey(name + "FontSize");
            removeKey(name + "FontStyle");
            return;
        }
        setString(name + "Font", font.getName());
        setInt(name + "FontSize", font.getSize());
        String style = "PLAIN";
        // A style value not listed in the cases stays "PLAIN".
        switch (font.getStyle()) {
            case Font.BOLD :
                style = "BOLD";
                break;
            case Font.ITALIC :
                style = "ITALIC";
                break;
            case Font.BOLD | Font.ITALIC :
                style = "BOLD_ITALIC";
                break;
        }
        setString(name + "FontStyle", style);
    }

    Font getFont(String name) {
        String fontName = getString(name + "Font");
        if (fontName.length() == 0) {
            return null;
        }
        int fontSize = getInt(name + "FontSize");
        // A missing or zero size falls back to 10, and an unknown style name falls back to PLAIN.
        if (fontSize == 0) {
            fontSize = 10;
        }
        String fontStyle = getString(name + "FontStyle");
        int style = Font.PLAIN;
        if (fontStyle.length() != 0) {
            if (fontStyle.equals("BOLD")) {
                style = Font.BOLD;
            } else if (fontStyle.equals("ITALIC")) {
                style = Font.ITALIC;
            } else if (fontStyle.equals("BOLD_ITALIC")) {
                style = Font.BOLD | Font.ITALIC;
            }
        }
        return new Font(fontName, style, fontSize);
    }

    int getIntOrDefault(String name, int defaultValue) {
        String property = getString(name);
        if (property.length() == 0) {
            // Writing the default makes it persist; for example, an absent key with default 5
            // stores "5" and returns 5.
            setInt(name, defaultValue);
        }
        return getInt(name);
    }

    int getInt(String name) {
        // A cached -1 means "not cached", so a stored -1 is parsed again on each call.
        int iVal = intCache.get(name);
        try {
            if (iVal == -1) {
                String property = getString(name);
                if (property.length() == 0) {
                    // A missing or empty value reads as 0 and is not cached.
                    return 0;
                }
                iVal = Integer.parseInt(property);
                intCache.put(name, iVal);
                return iVal;
            }
        } catch (Throwable t) {
            // On a parse failure the stack trace is printed and iVal is still -1, so for example
            // "abc" returns -1.
            t.printStackTrace();
        }
        return iVal;
    }

    void setInt(String name, int value) {
        // -1 is not cached, since getInt reads a cached -1 as "not cached"; any value cached
        // before is dropped so that getInt parses the -1.
        if (value == -1) {
            intCache.remove(name);
            setString(name, Integer.toString(value));
            return;
        }
        int iVal = intCache.get(name);
        // When the cache already holds the value, the stored string is taken to be in step with
        // it, so nothing is written.
        if (iVal == value) {
            // Little optimization for frequently set values
            return;
        }
        intCache.put(name, value);
        setString(name, Integer.toString(value));
    }

    /**
     * Unlike getInt, this has no cache, and bad text throws NumberFormatException to the caller.
     */
    long getLong(String name) {
        String property = getString(name);
        if (property.length() == 0) {
            return 0;
        }
        return Long.parseLong(property);
    }

    void setLong(String name, long value) {
        setString(name, Long.toString(value));
    }

    /**
     * Empty reads as 0, and bad text throws NumberFormatException, the same as getLong.
     */
    double getDouble(String name) {
        String property = getString(name);
        if (property.length() == 0) {
            return 0;
        }
        return Double.parseDouble(property);
    }

    void setDouble(String name, double value) {
        setString(name, Double.toString(value));
    }

    boolean getBooleanOrDefault(String name, boolean defaultValue) {
        // Checks for null, not for empty as getIntOrDefault does, so a key stored as "" keeps its
        // value and reads as false.
        if (getProperty(name) == null) {
            setBoolean(name, defaultValue);
        }
        return getBoolean(name);
    }

    boolean getBoolean(String name) {
        // Stored as "1" or "0". Any non-zero int reads as true, including the -1 that getInt
        // returns for unparsable text.
        return (getInt(name) != 0) ? true : false;
    }

    void setBoolean(String name, boolean value) {
        setInt(name, value ? 1 : 0);
    }

    // The names the other classes call for the members above
    Vector getList(String name) { return getVector(name); }
    void setList(String name, Vector v) { setVector(name, v); }
    void putVector(String name, Vector v) { setVector(name, v); }
    Hashtable getMap(String name) { return getHashtable(name); }
    void setMap(String name, Hashtable hash) { setHashtable(name, hash); }
    Hashtable getTable(String name) { return getHashtable(name); }
    void putTable(String name, Hashtable hash) { setHashtable(name, hash); }
    Hashtable getNameSet(String name) { return getKeyHashtable(name); }
    void setNameSet(String name, Hashtable hash) { setKeys(name, hash); }
    Color getColorOrRgb(String name, int r, int g, int b) { return getColorWithDefault(name, r, g, b); }
    /**
     * Forwards to getBooleanOrDefault, so it stores the default when the key is absent.
     */
    boolean getBoolean(String name, boolean defaultValue) { return getBooleanOrDefault(name, defaultValue); }
    boolean getFlag(String name) { return getBoolean(name); }
    void setFlag(String name, boolean value) { setBoolean(name, value); }
    void set(String name, String value) { setString(name, value); }
    int getIntWithDefault(String name, int defaultValue) { return getIntOrDefault(name, defaultValue); }
    /**
     * True for vector-valued keys as well, even though getStringProperty returns "" for them.
     */
    public boolean hasProperty(String name) { return containsKey(name); }
    public boolean propertyExists(String name) { return containsKey(name); }
    public String getStringProperty(String name) { return getString(name); }
    public void putStringProperty(String name, String value) { setString(name, value); }
    public void setStringProperty(String name, String value) { setString(name, value); }
    public boolean getBoolProperty(String name) { return getBoolean(name); }
    public void putBoolProperty(String name, boolean value) { setBoolean(name, value); }
    public boolean getBooleanProperty(String name) { return getBoolean(name); }
    public void setBooleanProperty(String name, boolean value) { setBoolean(name, value); }
    public int getIntProperty(String name) { return getInt(name); }
    public int getIntProperty(String name, int defaultValue) { return getIntOrDefault(name, defaultValue); }
    public void putIntProperty(String name, int value) { setInt(name, value); }
    public long getLongProperty(String name) { return getLong(name); }
    public void putLongProperty(String name, long value) { setLong(name, value); }
    public Vector getStringVectorProperty(String name) { return getVector(name); }
    public void putStringVectorProperty(String name, Vector v) { setVector(name, v); }
    public Vector getVectorProperty(String name) { return getVector(name); }
    public void setVectorProperty(String name, Vector v) { setVector(name, v); }
    public Hashtable getHashtableProperty(String name) { return getHashtable(name); }
    public void putHashtableProperty(String name, Hashtable hash) { setHashtable(name, hash); }
    public Color getColorProperty(String name) { return getColor(name); }
    public void putColorProperty(String name, Color color) { setColor(name, color); }
    public Font getFontProperty(String name) { return getFont(name); }

    /**
     * The suffixes of the keys that start with prefix, e.g. "SimulatorCommand8700" gives "8700".
     */
    public Vector getPropertyNameSuffixes(String prefix) {
        // A key equal to prefix is skipped because it has no suffix. The order follows the table's
        // enumeration and is not sorted.
        Vector v = new Vector();
        Enumeration e = keys();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            if (key.startsWith(prefix) && key.length() > prefix.length()) {
                v.addElement(key.substring(prefix.length()));
            }
        }
        return v;
    }

    static void restoreDialogLocation(IDE ide, String name, JDialog dlg) {
        // The name is passed through to the window manager without change.
        ide.getWindowManager().restoreDialogLocation(name, dlg);
    }

    static void saveDialogLocation(IDE ide, String name, JDialog dlg) {
        ide.getWindowManager().saveDialogLocation(name, dlg);
    }

    // The saved size replaces the dialog's own only when one was saved.
    static void restoreDialogLocationAndSize(IDE ide, String name, JDialog dlg) {
        // Reads ide.getProperties(), not a given instance, and a size that was never saved reads
        // as 0.
        int width = ide.getProperties().getInt(name + "Width");
        int height = ide.getProperties().getInt(name + "Height");
        // The saved size is applied only when both parts are non-zero, and it is applied before
        // the location is restored.
        if (width != 0 && height != 0) {
            dlg.setSize(width, height);
        }
        restoreDialogLocation(ide, name, dlg);
    }

    static void saveDialogLocationAndSize(IDE ide, String name, JDialog dlg) {
        saveDialogLocation(ide, name, dlg);
        // setInt stores these, so they also pass through the int cache.
        ide.getProperties().setInt(name + "Width", dlg.getWidth());
        ide.getProperties().setInt(name + "Height", dlg.getHeight());
    }

    /**
     * Compared by load with equals, so any change to this text makes files written before the
     * change unreadable.
     */
    static final String HEADER_LINE = "## RIM Java Development Environment";

    private IDE ide;
    /**
     * Entries are added by getInt and setInt and dropped by removeKey and by setInt(-1).
     */
    private ToIntHashtable intCache; // Cache of all integers so they can be checked quickly
}
