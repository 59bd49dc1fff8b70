package net.rim.ide;

import net.rim.ide.core.IDEError;

import org.apache.oro.text.GlobCompiler;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * IDE utility methods.
 */
class Util {

    /**
     * Returns the original string with all tabs expanded with spaces up to
     * the next tab stop of the specified size.
     */
    static String expandTabs(String s, int tabSize) {
       for (;;) {
           int i = s.indexOf('\t');
           if (i == -1)
               return s;
           // The pad reaches the next multiple of tabSize measured on the already expanded text.
           // Example: with tabSize 4, "ab\tc" pads 4 - 2 = 2 spaces and gives "ab  c".
           s = s.substring(0, i) +
               spaces(tabSize - (i % tabSize)) +
               s.substring(i+1);
       }
    }
    
    /**
    * Counts occurrances of char <ch> in given line <line>
     */
    static int countChar(String line, char ch) {
        int count = 0 ;
        for(int i = 0 ; i < line.length(); ++i)
            if(line.charAt(i) == ch) ++count ;
        return count;
    }

    /**
     * Interns a string; null is returned unchanged.
     */
    static String internString(String s) {        
        if (s == null)
            return s;
        return s.intern();        
    }       

    static void newEditorSession() {
        IDE.ep.newEditorSession();
    }

    static void reloadEditor() {
        IDE.ep.reloadEditor();
    }

    /**
     * The method extracts any mnemonic and returns it.
     */
    static char getMnemonic(String s) {
        int i = s.indexOf('&');
        if (i == -1)
            return '\0';
        // A trailing '&' has no following character and makes charAt throw.
        return s.charAt(i+1);
    }

    /**
     * Strip out mnemonic character from given string.
     * No-op if no mnemonic set.
     *
     * @param s  The string to be stripped (eg "&File", "File1 &Edit").
     * @return resulting string  (eg "File", "File1 Edit").
     */
    static String stripMnemonic(String s) {
        return removeChar(s, '&');
    }

    /**
     * Removes the first occurrence of character <code>c</code> from the string
     * <code>s</code>.  Returns the string, with the char <code>c</code> removed.
     */
    private static String removeChar(String s, char c) {
        int i = s.indexOf(c);
        // Only the first occurrence is removed, so "a&&b" becomes "a&b".
        return i == -1 ? s : s.substring(0, i) + s.substring(i + 1);
    }

    /**
     *  Repeats `c' to create an n-character string.
     */
    static String repeatChar(int n, char c) {
        char[] array = new char[n];
        Arrays.fill(array, c);
        return new String(array);
    }

    /**
     *  Returns a string containing n spaces, taken from a cache for small n.
     */
    static String spaces(int n) {
        // Only n up to spaceCache.length - 2 comes from the cache, so index 9 is filled but never
        // read; larger n builds a new string.
        if(n < spaceCache.length - 1) return spaceCache[n];
            else return repeatChar(n, ' ');
    }

    /**
     * Caches to use when calling spaces(int)
     */
    private static String[] spaceCache = new String[10];
    static {
       spaceCache[0] = "";
    }

    static {
        for (int i = 1; i < spaceCache.length; ++i)
            spaceCache[i] = repeatChar(i, ' ');
    }

    //-------------------------------------------------------------------------
    // Constants.
    //

    static final int MAX_LINE_LENGTH = 132;

    static final int UNIT_MEGA = 0;
    static final int UNIT_KILO = 1;
    static final int UNIT_BYTE = 2;

    private static Hashtable canonicalParentCache = new Hashtable();
    private static Hashtable canonicalFileCache = new Hashtable();

    static int javaMajorVersion = 0;
    static int javaMinorVersion = 0;

    static final String ALX_EXTENSION    = ".alx";
    static final String COD_EXTENSION    = ".cod";
    static final String CSL_EXTENSION    = ".csl";
    static final String CSO_EXTENSION    = ".cso";
    static final String CSV_EXTENSION    = ".csv";
    static final String DEBUG_EXTENSION  = ".debug";
    static final String DMP_EXTENSION    = ".dmp";
    static final String DLL_EXTENSION    = ".dll";
    static final String EXPORT_EXTENSION = ".export";
    static final String GIF_EXTENSION    = ".gif";
    static final String HTML_EXTENSION   = ".html";
    static final String JAR_EXTENSION    = ".jar";
    static final String JAD_EXTENSION    = ".jad";
    static final String JAVA_EXTENSION   = ".java";
    static final String JS_EXTENSION     = ".js";
    static final String ECMA_EXTENSION   = ".ecma";
    static final String JDP_EXTENSION    = ".jdp";
    static final String JDW_EXTENSION    = ".jdw";
    static final String JPG_EXTENSION    = ".jpg";
    static final String KEY_EXTENSION    = ".key";
    static final String LST_EXTENSION    = ".lst";
    static final String PNG_EXTENSION    = ".png";
    static final String RAPC_EXTENSION   = ".rapc";
    static final String RDB_EXTENSION    = ".rdb";
    static final String RRC_EXTENSION    = ".rrc";
    static final String RRH_EXTENSION    = ".rrh";
    static final String TXT_EXTENSION    = ".txt";
    static final String XML_EXTENSION    = ".xml";

    static final String[] MARKUP_EXTENSIONS =
        { XML_EXTENSION, ".htm", HTML_EXTENSION, ".xhtml", ".svg", ".wml", ".theme" };
        
    static final String[] LISTING_EXTENSIONS =
        { LST_EXTENSION, DEBUG_EXTENSION };

    static final String[] BUILD_OUTPUT_EXTENSIONS =
        { COD_EXTENSION, JAR_EXTENSION, LST_EXTENSION, DEBUG_EXTENSION, CSL_EXTENSION, CSO_EXTENSION };

    static final String[] DEVICE_EXTENSIONS =
        { COD_EXTENSION, LST_EXTENSION, DEBUG_EXTENSION, CSL_EXTENSION, CSO_EXTENSION };
        
    static final String[] IMAGE_EXTENSIONS =
        { PNG_EXTENSION, GIF_EXTENSION, JPG_EXTENSION };

    static Properties variables = new Properties();
    static Vector savedVariables = new Vector();

    /**
     * RESERVED_WIDTH is the width in a container that is not available
     * to a title string.
     */
    private static int RESERVED_WIDTH = 100;
    
    /**
     * AVG_CHAR_WIDTH is an estimated average of how much width in a window is taken by a char.
     */
    private static int AVG_CHAR_WIDTH = 4;
        
    static String toHex(long i, int width) {
        StringBuffer sb = new StringBuffer(width);
        // Exactly width digits are written: higher digits are dropped and missing ones are
        // zero-filled. Example: toHex(0x1A5, 2) gives "A5".
        while (--width >= 0) {
            sb.insert(0, "0123456789ABCDEF".charAt((int)(i & 0xf)));
            // The arithmetic shift copies the sign bit, so negative values read as F digits.
            i >>= 4;
        }
        return sb.toString();
    }

    static String toPrefixedHex(long i, int width) {
        return "0x" + toHex(i, width);
    }

    static String toHexWord(int i) {
        return toPrefixedHex(i, 8);
    }

    static String identityString(int i) {
        // A zero identity is shown as "null" rather than as a hex number.
        if (i == 0) return "null";
        return "@" + toHex((long)i, 8);
    }

    //-------------------------------------------------------------------------
    // Static collection coercions.
    //

    /**
     * Returns the key/value pairs within a Hashtable as a Vector sorted
     * according to the Hashtable keys.
     */
    static Vector flattenHashtable(Hashtable ht) {
        Vector vKeys = new Vector(ht.size());
        for (Enumeration e = ht.keys(); e.hasMoreElements(); )
            vKeys.addElement(e.nextElement());
        // Keys are ordered case-insensitively by toString, with no duplicates removed.
        sortVectorWithUnique(vKeys, false);
        // The result alternates key, value, key, value, so its size is twice the key count.
        Vector v = new Vector(vKeys.size() * 2);
        for (int i = 0; i < vKeys.size(); ++i) {
            Object key = vKeys.elementAt(i);
            v.addElement(key);
            v.addElement(ht.get(key));
        }
        return v;
    }

    /**
     * Returns the Hashtable as a string where key/value pairs are
     * one after the other, separated by semicolons, and sorted
     * according to the Hashtable keys.
     */
    static String hashtableToString(Hashtable ht) {
        return joinElements(flattenHashtable(ht));
    }

    /**
     * Returns a string of each element in the Vector separated by ';'.
     */
    static String joinElements(Vector v) {
        return join(v, false);
    }

    /**
     * Returns a string of each element in the Vector separated by ';',
     * quoting elements that contain spaces.
     */
    static String joinQuotedElements(Vector v) {
        return join(v, true);
    }

    static String quoteIfSpaces(String s) {
        // Spaces are checked after variable expansion, but the string is quoted as given, so
        // "$(P)\x" is quoted when P expands to a path with spaces.
        if (expandVariables(s).indexOf(' ') == -1)
            return s;
        return "\"" + s + "\"";
    }
    
    static String escapeDollars(String s) {
        // The step of 2 skips the '$' just inserted, so each lone '$' is doubled once; "$(" is
        // left alone. Example: "a$b" becomes "a$$b", while "$(X)" is unchanged.
        for (int ndx = s.indexOf('$'); ndx != -1; ndx = s.indexOf('$', ndx + 2)) {
            if ((ndx + 1 == s.length()) || (s.charAt(ndx + 1) != '(')) {
                s = s.substring(0, ndx) + "$" + s.substring(ndx,s.length());
            }
        }
        return s;        
    }

    private static String join(Vector v, boolean quote) {
        if (v == null) return null;
        // An empty vector joins to "", while a null vector gives null.
        if (v.size() == 0) return "";
        String str = v.elementAt(0).toString();
        if (quote) {
            str = quoteIfSpaces(str);
        }
        if (v.size() == 1) return str;
        StringBuffer sb = new StringBuffer(str);
        for (int i = 1; i < v.size(); ++i) {
            str = v.elementAt(i).toString();
            if (quote) {
                str = quoteIfSpaces(str);
            }
            sb.append(';');
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * Returns a Hashtable whose keys are the even-indexed elements
     * and whose associated values are the odd-indexed elements
     * of the Vector.
     */
    static Hashtable vectorToHashtable(Vector v) {
        // With an odd element count the last key gets "" as its value, so nothing is lost.
        Hashtable ht = new Hashtable(v.size()/2 + 1);
        for (int i = 0; i < v.size(); i += 2) {
            Object key = v.elementAt(i);
            // For later duplicate keys put replaces the earlier value.
            if (i+1 >= v.size())
                ht.put(key, "");
            else
                ht.put(key, v.elementAt(i+1));
        }
        return ht;
    }

    /**
     * Returns a Hashtable whose keys are the even-indexed elements
     * and whose associated values are the odd-indexed elements
     * of the string, split at all ';' characters.
     */
    static Hashtable stringToHashtable(String s) {
        return vectorToHashtable(splitSemicolons(s));
    }

    /**
     * Splits a string at runs of semicolons and returns a vector
     * of tokens in the order that they appeared.
     */
    static Vector splitSemicolons(String s) {
        return tokenize(s, ";");
    }

    /**
     * Splits a string at runs of the given break characters and returns
     * a vector of tokens in the order that they appeared.
     */
    static Vector tokenize(String s, String breakChars) {
        Vector v = new Vector();
        if (s == null) return v;
        // StringTokenizer collapses runs of delimiters and drops empty tokens, so "a;;b;" gives
        // just "a" and "b".
        StringTokenizer t = new StringTokenizer(s, breakChars);
        while (t.hasMoreTokens())
            v.addElement(t.nextToken());
        return v;
    }

    /**
     * If the object is a string, the string is split at the newlines and
     * an array is returned of the non-empty lines, each wrapped at
     * MAX_LINE_LENGTH characters.
     */
    static Object splitAndWrapLines(Object s) {
        if (s == null) return s;
        // Non-string objects are returned as given; only strings become an Object[].
        if (!(s instanceof String)) return s;
        Vector v = new Vector();
        StringTokenizer t = new StringTokenizer(s.toString(), "\n");
        while (t.hasMoreTokens()) {
            String line = t.nextToken();
            // Long lines are cut every MAX_LINE_LENGTH characters. Example: a 300-character line
            // becomes pieces of 132, 132 and 36.
            while (line.length() > MAX_LINE_LENGTH) {
                v.addElement(line.substring(0, MAX_LINE_LENGTH));
                line = line.substring(MAX_LINE_LENGTH + 0);
            }
            // Empty leftovers are skipped, so a line of exactly 264 characters gives just two
            // pieces.
            if (line.length() != 0)
                v.addElement(line);
        }
        return v.toArray();
    }

    static void printObject(Object o) {
        System.out.print(o==null? "null" : o.toString());
    }

    static void printlnObject(Object o) {
        printObject(o);
        System.out.println("");
    }

    static boolean isNonIdentifierChar(char c) {
      if (Character.isJavaIdentifierPart(c))
          return false;
      return true;
    }

    static class Range {
        public int start, end;
        Range(int s, int e) { start = s; end = e; }
    }

    static Range findWordBounds(String s, int i) {
        if (s == null) return null;
        // A negative i is not checked here and makes charAt throw.
        if (i >= s.length()) return null;
        int start = i;
        // Scanning runs left to the last non-identifier character or -1; the increment then points
        // at the first word character.
        while (start >= 0 && !isNonIdentifierChar(s.charAt(start)))
            --start;
        ++start;
        int end = i;
        while (end < s.length() && !isNonIdentifierChar(s.charAt(end)))
            ++end;
        // When the character at i is not an identifier part, end stays at i and start passes it,
        // so null comes back.
        if (end <= start) return null;
        return new Range(start, end);
    }

    /**
     * Returns the word that the specified character is in.
     */
    static String wordAt(String s, int i) {
        Range r = findWordBounds(s, i);
        if (r == null) return null;
        return s.substring(r.start, r.end);
    }

    /**
     * Returns the index of the character after the word that the
     * specified character is in.  Returns -1 if not in a word.
     */
    static int wordEnd(String s, int i) {
        Range r = findWordBounds(s, i);
        if (r == null) return -1;
        return r.end;
    }

    /**
     * Returns the index of the first character of the word that the
     * specified character is in.  Returns -1 if not in a word.
     */
    static int wordStart(String s, int i) {
        Range r = findWordBounds(s, i);
        if (r == null) return -1;
        return r.start;
    }

    //-------------------------------------------------------------------------
    // General string manipulations.
    //

    static String expandVariables(String s) {
        return expandVariablesOpt(s, true);
    }

    /**
     *  Expands all references like $(name) with the value of the IDE
     *  variable or system property of that name; values that name an
     *  existing file are replaced by its canonical path.  References
     *  without a value are kept if <code>leaveDollar</code> is set,
     *  otherwise removed.
     */
    static String expandVariablesOpt(String s, boolean leaveDollar) {
        int i = 0;
        for (;;) {
            // Scanning resumes at i, so an unresolved reference kept under leaveDollar is passed
            // over instead of being looked up again forever.
            int start = s.indexOf("$(", i);
            if (start == -1)
                return s;
            int end = s.indexOf(")", start);
            if (end == -1)
                return s;
            String variableName = s.substring(start + 2, end);
            // Only when the reference is kept is i left at end; every replacement resets i to
            // start so text moved into place there is scanned too.
            i = end;
           String propertyValue = Util.getVariable(variableName);
            if(propertyValue == null) {
                propertyValue = System.getProperty(variableName);
            }
            if (propertyValue == null) {
                // With leaveDollar set, the unresolved "$(name)" stays in the result and scanning
                // goes on after its ')'.
                if(leaveDollar) continue;
                else {
                    String findString = "$(" + variableName + ")";
                    // Every occurrence of this reference is removed, not just the first, so later
                    // copies are never looked up again.
                    s = replaceAll(s, findString, "");
                    i = start;
                    continue;
                }
            }
            // A value naming an existing file or directory is replaced by its canonical path; any
            // other value is inserted as given.
            File file = new File(propertyValue);
            if(file.exists()) {
            	file = canonicalFile(file);
            	s = replaceAll(s, "$(" + variableName + ")", file.getPath());
            } else {
            	s = replaceAll(s, "$(" + variableName + ")", propertyValue);
            }
            // Restarting at start means a value that itself holds "$(...)" is expanded in turn; a
            // value that refers back to its own name never ends.
            i = start;
        }
    }

    /**
     * Returns the string, with all occurrences of <code>find</code>
     * (in source string <code>s</code>) replaced with <code>replace</code>.
     * Returns source string unaltered (<code>s</code>) if <code>find</code>
     * does not occur in <code>s</code>.
     */
    static String replaceAll(String s, Object find, Object replace) {
        if (s == null) return s;
        if (find == null) return s;
        // A null replacement leaves s unchanged, so the ternary below never yields "".
        if (replace == null) return s;
        String findStr    = find.toString();
        String replaceStr = replace == null ? "" : replace.toString();
        for (;;) {
            // Each search starts again from the beginning, so a replacement containing findStr
            // never ends. An empty findStr never ends either.
            int i = s.indexOf(findStr);
            if (i == -1)
                return s;
            s = s.substring(0, i) +
                replaceStr +
                s.substring(i + findStr.length());
        }
    }

    /**
     * Returns the string, where all occurrences of "%1" in the
     * source string <code>s</code> are replaced with
     * <code>word1.toString()</code>.
     */
    static String format1(String s, Object word1) {
        return replaceAll(s, "%1", word1);
    }

    /**
     * Returns the string, where all occurrences of "%1" in the
     * source string <code>s</code> are replaced with
     * <code>word1.toString()</code> and all occurrences of "%2"
     * are replaced with <code>word2.toString()</code>.
     */
    static String format2(String s, Object word1, Object word2) {
        // Higher placeholders are replaced first, so each %n is handled by exactly one call.
        return format1(replaceAll(s, "%2", word2), word1);
    }

    /**
     * Returns the string, where all occurrences of "%1" in the
     * source string <code>s</code> are replaced with
     * <code>word1.toString()</code>,
     * all occurrences of "%2" are replaced with
     * <code>word2.toString()</code> and all occurrences of "%3" are
     * replaced with <code>word3.toString()</code>.
     */
    static String format3(String s, Object word1, Object word2, Object word3) {
        return format2(replaceAll(s, "%3", word3), word1, word2);
    }

    /**
     * Returns the string, where all occurrences of "%1" in the
     * source string <code>s</code> are replaced with
     * <code>word1.toString()</code>,
     * all occurrences of "%2" are replaced with
     * <code>word2.toString()</code>, all occurrences of "%3" are
     * replaced with <code>word3.toString()</code> and all occurrences
     * of "%4" are replaced with <code>word4.toString()</code>.
     */
    static String format4(String s, Object word1, Object word2, Object word3, Object word4) {
        return format3(replaceAll(s, "%4", word4), word1, word2, word3);
    }

    /**
     * Returns the string, where all occurrences of "%1" in the
     * source string <code>s</code> are replaced with
     * <code>word1.toString()</code>,
     * all occurrences of "%2" are replaced with
     * <code>word2.toString()</code>, all occurrences of "%3" are
     * replaced with <code>word3.toString()</code>, all occurrences
     * of "%4" are replaced with <code>word4.toString()</code> and all
     * occurrences of "%5" are replaced with <code>word5.toString()</code>.
     */
    static String format5(
       String s, Object word1, Object word2, Object word3, Object word4, Object word5)
    {
        return format4(replaceAll(s, "%5", word5), word1, word2, word3, word4);
    }

    //-------------------------------------------------------------------------
    // File manipulations.
    //

    /**
     * Returns true if <code>a</code> and <code>b</code> are the
     * same file, comparing their canonical files.
     */
    static boolean sameFile(File a, File b) {
        a = canonicalFile(a);
        b = canonicalFile(b);
        return a.equals(b);
    }

    private static File backupOf(File f) {
        // The backup sits beside the file as "~name~"; a file with no parent gets the path "null"
        // in front.
        return new File(f.getParent() + File.separator + "~" + f.getName() + "~");
    }

    static boolean hasBackup(File f) {
        return backupOf(f).exists();
    }

    static boolean copyFile(String from, String to)
    throws IOException {
        File f1 = new File(from);
        File f2 = new File(to);
        return copyFileContents(f1, f2);
    }

    static boolean copyFileContents(File a, File b)
    throws IOException {
        // Copying a file onto itself would truncate it before reading, so that case returns true
        // without touching it.
        if (sameFile(a, b)) return true;
        boolean rc = true;
        byte[] buff = new byte[512];
        FileInputStream is;
        try { is = new FileInputStream(a); }
        catch (IOException e) { return false; }
        FileOutputStream os;
        try { os = new FileOutputStream(b); }
        catch (IOException e) { is.close(); return false; }
        try {
            for (;;) {
                int num = is.read(buff);
                if (num == -1) break;
                os.write(buff, 0, num);
            }
        }
        catch (IOException e) { rc = false; }
        is.close();
        os.close();
        // Set last modified time on destination to be the same as source file.
        b.setLastModified(a.lastModified());
        return rc;
    }

    static void backup(File f) {
        try { copyFileContents(f, backupOf(f)); }
        catch (IOException e) {}
    }

    static void restore(File f) {
        // The backup is deleted only when the copy back succeeded.
        try {
            if (copyFileContents(backupOf(f), f))
                deleteBackup(f);
        }
        catch (IOException e) {}
    }

    static void deleteBackup(File f) {
        File backup = backupOf(f);
        if (backup.exists())
            backup.delete();
    }

    //-------------------------------------------------------------------------
    // Component manipulations.
    //

    /**
     *  Bind to NULL the default UI key bindings and the UI action map on c.
     */
    static void clearKeyBindings(JComponent c) {
        SwingUtilities.replaceUIInputMap(c, JComponent.WHEN_FOCUSED, null);
        SwingUtilities.replaceUIInputMap(c, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, null);
        SwingUtilities.replaceUIInputMap(c, JComponent.WHEN_IN_FOCUSED_WINDOW, null);

        SwingUtilities.replaceUIActionMap(c, null);
    }

    static void checkFileName(IDE ide, File file)
    throws IDEError {
        file = canonicalFile(file);
        String fst = file.getName();
        // A name beginning with '.' such as ".java" counts as having no name.
        if (fst.length() == 0 || fst.indexOf('.') == 0) { /* sth like .java not supported */
            ide.throwError("ErrorNullName", fst);
        }
        else if (fst.indexOf(' ') != -1) {
            ide.throwError("ErrorNoSpaces", fst);
        }
    }

    /**
     * This method checks whether the file name, up to its first '.',
     * is a Java identifier.
     */
    static void checkJavaIdentifierName(IDE ide, File file)
    throws IDEError {
        checkFileName(ide, file);
        String fst = file.getName();
        // checkFileName has already rejected an empty name, so index 0 exists, unless throwError
        // returns rather than throws.
        if (!Character.isJavaIdentifierStart(fst.charAt(0))) {
            ide.throwError("ErrorNotId", fst);
        }
        // Only the part before the first '.' must be an identifier, so "Foo.java" passes and
        // "Foo-1.java" fails.
        for (int i = 1; i < fst.length() && fst.charAt(i) != '.'; ++i) {
          if (!Character.isJavaIdentifierPart(fst.charAt(i))) {
            ide.throwError("ErrorNotId", fst);
          }
        }
    }


    //-------------------------------------------------------------------------
    // General object utilities.
    //

    static class CaseInsensitiveComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            // The same object, including two nulls, compares equal without calling toString.
            if (o1 == o2) return 0;
            return o1.toString().compareToIgnoreCase(o2.toString());
        }
    }

    /**
     * The vector itself is sorted in place; index[k] gives the original position of the element
     * now at k. Empty and one-element vectors get zero-filled arrays.
     */
    static int[] caseInsensitiveSortIndex(Vector v) {
        if (v.size() <= 1) return new int[v.size()];
        int index[] = new int[v.size()];
        for (int i = 0; i < index.length; ++i)
            index[i] = i;

        /* simple bubble sort */
        for (;;) {
            boolean change = false;
            for (int i = 1; i < v.size(); ++i) {
                Object ti = v.elementAt(i-1);
                Object tj = v.elementAt(i);
                // Only strictly greater neighbours swap, so the sort is stable and ends once a
                // full pass makes no change.
                if (ti.toString().compareToIgnoreCase(tj.toString()) > 0) {
                    v.setElementAt(tj, i-1);
                    v.setElementAt(ti, i);
                    int tt = index[i];
                    index[i] = index[i-1];
                    index[i-1] = tt;
                    change = true;
                }
            }
            if (!change) break;
        }
        return index;
    }

    /**
     * Sorts the vector in place, case-insensitively.  If
     * <code>withUnique</code> is set, neighbouring elements with equal
     * strings are collapsed into one.
     */
    static void sortVectorWithUnique(Vector v, boolean withUnique) {
        Object[] array = v.toArray();
        sortArray(array);
        v.removeAllElements();
        for (int i = 0; i < array.length; ++i)
            v.addElement(array[i]);
        if (withUnique) {
            for (int i = 0; i < v.size() - 1; ) {
                // Duplicates here are case-sensitive, although sorting ignores case; "A" and "a"
                // both stay, and only neighbours are compared.
                if (v.elementAt(i).toString().compareTo(
                    v.elementAt(i+1).toString()) == 0) {
                    v.removeElementAt(i);
                } else {
                    ++i;
                }
            }
        }
    }

    /**
     *  Given a vector, sort it according to `compare'.  The vector
     *  is sorted in-place... i.e., it WILL be changed by this call.
     */
    static void sortWith(Vector v, Comparator compare) {
        Object[] array = v.toArray();
        Arrays.sort(array, compare);
        v.removeAllElements();
        for (int i = 0; i < array.length; ++i)
          v.addElement(array[i]);
    }

    /**
     * Sorts the elements of an vector alphabetically (case-insensitive).
     * The ordering is determined by <code>Util.CaseInsensitiveComparator</code>.
     */
    static void sortVector(Vector v) { sortVectorWithUnique(v, false); }



    /**
     *  Given an Arrays, sort it according to `CaseInsensitiveComparator'.
     */
    static void sortArray(Object[] array) {
        Arrays.sort(array, new CaseInsensitiveComparator());
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
    
    //-------------------------------------------------------------------------
    // Others for size display
    //
    static String formatSize(int size) {
        // Exactly 1024 is still shown in bytes; above it one decimal place is cut, not rounded.
        // Example: 1536 gives "1.5K" and 2047 gives "1.9K".
        if (size > 1024) {
            int numK = size / 1024;
            int point = (size % 1024 * 10)/1024;
            return numK + "." + point + "K";
        } else return "" + size;
    }

    static int parseSize(String s) {
        if (s == null || s.trim().length() == 0) return -1;
        s = s.toLowerCase();
        int idx;
        // The first 'm' wins over 'k' and 'b' anywhere in the text, and all after it is dropped,
        // so "2mb" means two megabytes.
        if ((idx = s.indexOf("m")) != -1) {
            s = s.substring(0, idx);
            return parseSizeValue(s, UNIT_MEGA);
        } else if ((idx = s.indexOf("k")) != -1) {
            s = s.substring(0, idx);
            return parseSizeValue(s, UNIT_KILO);
        } else {
            idx = s.indexOf("b");
            if (idx != -1) s = s.substring(0, idx);
            return parseSizeValue(s, UNIT_BYTE);
        }
    }

    static int parseSizeValue(String s, int unit) {
        /* accept 12.3K and 4K */
        int idx = s.indexOf(".");
        int value = -1;
        try {
          if (idx == -1) {
              try {
                  value = Integer.parseInt(s);
              } catch (NumberFormatException nfe) {
                  nfe.printStackTrace();
                  return -1;
              }
              switch (unit) {
              // Int multiplication wraps silently for values of 2048M and more.
              case(UNIT_MEGA): value = value * 1024 * 1024; break;
              case(UNIT_KILO): value = value * 1024;        break;
              }
          } else {
              float fValue = Float.parseFloat(s);
              switch (unit) {
              case(UNIT_MEGA): value = Math.round(fValue * 1024F * 1024F); break;
              case(UNIT_KILO): value = Math.round(fValue * 1024F); break;
              case(UNIT_BYTE): value = Math.round(fValue); break;
              }
          }
        } catch (Throwable t) {}
        return value;
    }

    static String percent(int value, int base) {
        if (value == 0 || base == 0) return "0";
        // value * 100 can overflow for large values; the result is cut toward zero.
        return "" + (value * 100 / base);
    }

    /**
     * Changes all characters outside the range 0x0020..0x0080 in s:
     * whitespace chars become ' ', all others become '.'.
     */
    static String sanitize(String s) {
        char[] cz = s.toCharArray();
        for (int i = 0; i < cz.length; i++) {
            char c = cz[i];
            // Code 0x80 itself is kept, and 0x7F (DEL) is kept as it lies inside the range.
            if (c < 0x0020 || c > 0x0080) {
              if (Character.isWhitespace(c)) cz[i] = ' ';
              else                           cz[i] = '.';
            } else {
              /* keep old c */
            }
        }
        return new String(cz);
    }

    /**
     * Parses the hexadecimal string, with an optional "0x" prefix.
     */
    static int parseHex(String s)
    throws NumberFormatException {
        if (s.startsWith("0x"))
            s = s.substring(2);
        return Integer.parseInt(s, 16);
    }

    //-------------------------------------------------------------------------
    // Rectangle String and parsing.
    //

    static String rectangleToString(Rectangle r) {
        StringBuffer sb = new StringBuffer("(");
        sb.append(r.x);
        sb.append(",");
        sb.append(r.y);
        sb.append(",");
        sb.append(r.width);
        sb.append(",");
        sb.append(r.height);
        sb.append(")");
        return sb.toString();
    }

    static Rectangle parseRectangle(String s) {
        Rectangle r = new Rectangle();
        try {
            // Parentheses and commas are separators, so "(1,2,3,4)" and "1,2,3,4" parse alike;
            // extra tokens are ignored.
            StringTokenizer t = new StringTokenizer(s, "(,)", false);
            r.x      = Integer.parseInt(t.nextToken());
            r.y      = Integer.parseInt(t.nextToken());
            r.width  = Integer.parseInt(t.nextToken());
            r.height = Integer.parseInt(t.nextToken());
        } catch (Throwable t) {
            // Any parse error or missing token gives null, not a zero rectangle.
            r = null;
        }
        return r;
    }

    //-------------------------------------------------------------------------
    // Canonical files.
    //

    static File canonicalFile(File f) {
        String path = f.getPath();
        // Results are cached by path text, so a file moved or relinked later still gives the old
        // canonical path.
        File canonicalFile = (File)canonicalFileCache.get(path);

        // Have we previously encountered the file specified by 'f'?
        if (canonicalFile != null) {
            // Use the cached version.
            return canonicalFile;
        } else {
            String parent = f.getParent();
            String canonicalParent = null;
            if (parent != null)
                canonicalParent = (String)canonicalParentCache.get(parent);

            // Do we already have the canonical path of its parent?
            if (canonicalParent != null) {
                // Using the canonical path of f's parent, simply append
                // in this file's name to build the canonical version.
                StringBuffer sb = new StringBuffer(canonicalParent);
                sb.append(File.separator);
                sb.append(f.getName());
                // The parent is resolved from the cache but the name itself is not, so a linked
                // last element stays unresolved.
                canonicalFile = new File(sb.toString());
            } else {
                // Nope -- get canonical parent directory and this file's name.
                try {
                    canonicalFile = f.getCanonicalFile();
                } catch (IOException ioe) {
                    // On failure the file comes back as given and nothing is cached, so the next
                    // call tries again.
                    return f;
                }

                // Cache the canonical parent directory and the path to this file.
                String tmp = canonicalFile.getParent();
                // The cache maps the parent as written to the canonical parent, for use by later
                // siblings.
                if (parent != null && tmp != null)
                    canonicalParentCache.put(parent, canonicalFile.getParent());
            }
            canonicalFileCache.put(path, canonicalFile);
            return canonicalFile;
        }
    }

    /**
     * `reportException' and `reportThrowable' hand the given
     * throwable over to <code>IDE.ep</code>.
     */
    static void reportThrowable(Throwable t) {
        IDE.ep.reportThrowable(t);
    }

    static void reportException(Throwable t) {
        IDE.ep.reportException(t);
    }
    
    /**
     * This method compares the current Java version against what is specified
     *<br>
     */    
    static boolean isJavaVersionAtLeast(int major, int minor) {
        // The version is parsed once and then kept: the leading digits of its first two parts, so
        // "1.4.2_01" gives 1.4, "17.0.2" gives 17.0, and "21" or "21-ea" gives 21.0.
        if (javaMajorVersion == 0) {
            String[] v = System.getProperty("java.version").split("[^0-9]+");
            javaMajorVersion = Integer.parseInt(v[0]);
            javaMinorVersion = v.length > 1 ? Integer.parseInt(v[1]) : 0;
        }
        if (javaMajorVersion > major) return true;
        if (javaMajorVersion < major) return false;
        return javaMinorVersion >= minor;
    }

    /**
     * Returns the glob pattern for the specified dot-extension, eg
     * <code>*.xxx</code>.
     */
    static String globPattern(String dotExtension) {
        return "*" + dotExtension;
    }

    static void setVariable(String key, String value) {
        // Variable names are upper-cased on set, get and remove, so lookup ignores case.
        variables.setProperty(key.toUpperCase(), value);
    }

    static String getVariable(String key) {
    	return variables.getProperty(key.toUpperCase());
    }    

    /* expands wildcards within the string into a list of matched filenames. */    
    static String expandWildcards ( final IDE ide, String s ) {
       StringTokenizer st=new StringTokenizer(s);
       StringBuffer sb=new StringBuffer();  
       while (st.hasMoreTokens()){
         String tok =st.nextToken();
         int regex =tok.indexOf('*');
         if (regex==-1){
           regex =tok.indexOf('?');
           if (regex==-1){
             /* no wildcard found, valid file name */
             sb.append(tok);
             sb.append(' ');
             continue;
           }
         }
         int slash=tok.lastIndexOf(File.separatorChar);         
         // A separator after the first wildcard means the wildcard is in a directory part, which
         // is not expanded; the token is passed as given.
         if (slash>=regex) {
           /* slash after first wildcard, ignore */
           sb.append(tok);
           sb.append(' ');
           continue;
         }          
         String path="."; /* default */
         if (slash>-1){
           // The kept path ends with the separator, so the name pattern starts right after
           // path.length().
           path=tok.substring(0, slash+1);
         }
         File dir=new File(path);
         if (!dir.exists()) {
           sb.append(tok);
           sb.append(' ');
           continue;
         }

         /* true name in a wild directory */
         String searchPattern = null;
         if (path.equals(".")) {
           searchPattern=tok.substring(0, tok.length());           
         } else {
           searchPattern=tok.substring(path.length(), tok.length());
         }
         final Perl5Matcher matcher =  new Perl5Matcher(); 
         final Perl5Compiler compiler =  new Perl5Compiler();
         // The shell-style name pattern is turned into the form compiler.compile accepts before
         // compiling.
         searchPattern = GlobCompiler.globToPerl5(searchPattern.toCharArray(), 6);
        Pattern pat = null; 
        try {
            pat = compiler.compile(searchPattern, 1);
         } catch (MalformedPatternException mpe) {
                ide.getOutput().print((Object)mpe.toString());
         }

        // If compiling failed, pat is null and the message has been printed; the filter still runs
        // with it.
        final Pattern fPattern = pat;
        
         File [] fileList = dir.listFiles(new FilenameFilter() {
             public boolean accept(File dir, String name) {
               if ( matcher.matches(name, fPattern) ){
                 return true;
               } else return false;
             }
         });
         // Matches are written as canonical paths, each followed by a space, so the result has a
         // trailing space. A null result from listFiles throws here.
         for (int index=0; index<fileList.length; index++){

           try {
             sb.append(fileList[index].getCanonicalPath());
             sb.append(' ');
           } catch (IOException ioe) {
             /* exception found - invalid filename ? */
           }
         }
       }
       return sb.toString();
     }    
    
    /**
     * Truncates a title string based on the width of the container
     * @param c Container in which the string will be used
     * @param s The string to truncate
     * 
     */
    static String truncateTitle(Container c, String s) {
    	//Make sure we are using a valid string
    	if( (c != null) && (s != null) ) {
    		int width = c.getWidth();
    		Font f = c.getFont();
    		if(f == null) 
    			return s;
    		FontMetrics fm = c.getFontMetrics(f);
    		if(fm == null)
    			return s;
    		Insets insets = c.getInsets();
    		// RESERVED_WIDTH is kept free for the rest of the title bar, so width can go negative
    		// in a small container.
    		width = width - insets.left - insets.right - RESERVED_WIDTH;
    		int sWidth = fm.stringWidth(s);
    		int length = s.length();
    		
    		// Short strings are never truncated.
    		if(length < 10) {
    			return s;
    		}
    		
    		//If the string's needed width is greater than the containers
    		//width, we have to truncate this string.
    		if(sWidth > width) {
    			int del = sWidth - width;
    			// Characters to drop are estimated from the extra pixels at AVG_CHAR_WIDTH each.
    			// Example: 80 extra pixels remove 20 characters from the front.
    			int cRemove = del / AVG_CHAR_WIDTH;
    			
    			// Make sure we are leaving enough title left in the dialog title
    			if((length - cRemove) < 10)
    				cRemove = length - 10;
    			return s.substring(cRemove, length);
    		}
    		// Truncation was not necessary
    		else {
    			return s;
    		}
   	}
    	
    	return s;
    } 

    static void removeVariable(String key) {
    	variables.remove(key.toUpperCase());
    }    	
    	
    /**
     * Copies all application properties
     */
    static Properties copyVariables() {
    	return (Properties)variables.clone();
    }
    
    /**
     * Saves a copy of all application properties.
     */
    static void pushVariables() {
    	// Each push saves a clone, so later setVariable calls do not change the saved copy.
    	savedVariables.addElement(variables.clone());
    }

    /**
     * Restores the most recently saved application properties.
     */
    static void popVariables() {
    	// A pop with nothing pushed makes elementAt throw.
    	int index = savedVariables.size()-1;
    	variables = (Properties)savedVariables.elementAt(index);
    	savedVariables.removeElementAt(index);
    }    	
    
    /**
     * Convert a Properties object to a String array of
     * <key>=<value> lines.
     */
    static String [] propertiesToLines(Properties p) {
        String [] lines = new String[p.size()];
        Enumeration e = p.propertyNames();
        // propertyNames includes default keys while size() does not, so a Properties with defaults
        // can overrun the array.
        for (int ii = 0; e.hasMoreElements() ; ii++){
            String key = (String)e.nextElement();
            String val = p.getProperty(key);
            lines[ii] = key + "=" + val;
        }
        return lines;
    }    	

    /**
     * Returns true if the specified string has a dot-extension that
     * indicates that the file contains XML.
     */
    public static boolean isXmlExtension(String extension) {
       for (int i = 0 ; i < MARKUP_EXTENSIONS.length ; ++i )
           if (extension.endsWith(MARKUP_EXTENSIONS[i]))
               return true;
       return false;
    }   

    /**
     * Returns the relative path to from owner's parent directory.
     */
    static String relativePath(File from, File owner) {
        if (from.getPath().startsWith("$(")) {
            return from.getPath();
        }
        // A path outside the owner's directory is made relative by removing the shared prefix and
        // adding one "..\" per remaining folder of the owner.
        String to = owner.getParent();
        if (!to.endsWith(File.separator))
            to = to + File.separator;
        String fromStr = from.getPath();

        if (!fromStr.startsWith(to)) {

            String common = to;

            // The common prefix is cut one character at a time, so it can end mid-name;
            // lastIndexOf below moves it back to a separator.
            while (!fromStr.startsWith(common)) {
                    common = common.substring(0, common.length() - 1);
            }

            // With nothing in common, such as another drive, the path is returned as given.
            if (common.length() == 0) {
                return fromStr;
            }


            int idx = common.lastIndexOf(File.separator) + 1;

            fromStr = fromStr.substring(idx);
            to = to.substring(idx);

            idx = -1;

            while ( true ) {
                    // Each separator left in the owner's directory is one level to climb. Example:
                    // owner dir "C:\a\b\" and file "C:\a\c\x.java" give "..\c\x.java".
                    idx = to.indexOf(File.separator, idx + 1);
                    if (idx == -1) {
                            break;
                    }
                    StringBuffer temp = new StringBuffer("..");
                    temp.append(File.separator);
                    temp.append(fromStr);
                    fromStr = temp.toString();
            }

            return fromStr;
        }

        return fromStr.substring(to.length());
    }

    /**
     * Returns the relative path to `file' from owner's parent directory.
     */
    static String relativePathOf(String file, File owner) {
        return relativePath(new File(file), owner);
    }

    /**
     * Returns the absolute path to file relative to owner:
     * e.g., absolutePath("foo.java", "C:\Foo\Bar") would return
     * "C:\Foo\foo.java".
     */
    static String absolutePath(String file, File owner) {
        if (file.startsWith("$(")) {
            return file;
        }
        // A drive letter such as "C:" marks an absolute path; other absolute forms still get the
        // owner's directory in front.
        if (file.length() >= 2 && file.charAt(1) == ':')
            return file;
        StringBuffer sb = new StringBuffer(owner.getParent());
        sb.append(File.separator);
        sb.append(file);
        return sb.toString();
    }

    /**
     * Returns a vector of every string in <code>v</code> converted
     * to a relative path of owner's parent directory.
     */
    static Vector relativePaths(Vector v, File owner) {
        Vector newV = new Vector();
        for (int i = 0; i < v.size(); ++i)
            newV.addElement(relativePathOf((String)v.elementAt(i), owner));
        return newV;
    }

    /**
     * Returns a vector of every string in <code>v</code> converted
     * to an absolute path based on owner's parent directory.
     */
    static Vector absolutePaths(Vector v, File owner) {
        Vector newV = new Vector();
        for (int i = 0; i < v.size(); ++i)
            newV.addElement(absolutePath((String)v.elementAt(i), owner));
        return newV;
    }

    /**
     * Returns true if <code>v1</code> and <code>v2</code> differ in
     * nullness, size or any pair of corresponding Strings.
     */
    static boolean vectorsDiffer(Vector v1, Vector v2) {
        if ((v1 == null) != (v2 == null)) return true;
        if (v1 == null) return false;
        if (v1.size() != v2.size()) return true;
        for (int i = 0; i < v1.size(); ++i)
            if (((String)v1.elementAt(i)).compareTo((String)v2.elementAt(i)) != 0)
                return true;
        return false;
    }
    
    /**
     * Returns a string indicating that an option flag
     * <p>
     * @param s a string representing the option name
     * <p>
     * @return a string prefixed by a dash representing
     *         the flag option.
     */
    static String optionFlag(String s) {
        return "-" + s;
    }
    
    /**
     * Returns true if and only if the file specified can be parsed as a java file.
     * @param f a File to be checked.
     */
    static boolean isJavaFile(File f) {
      if (f == null) return false;
      String s = f.getPath();
      return s.endsWith(JAVA_EXTENSION);
    }
    
    /**
     * Returns true if and only if the file specified is a script (.js or .ecma) file.
     * @param f a File to be checked.
     */
    static boolean isScriptFile(File f) {
      if (f == null) return false;
      String s = f.getPath();
      return  s.endsWith(JS_EXTENSION) || s.endsWith(ECMA_EXTENSION) ;
    }

    /**
     * Stop execution with error code.
     */
    static void exitWithError() {
        System.exit(1);
    }

    /**
     * Stop execution with OK code.
     */
    static void exitNormally() {
        System.exit(0);
    }

    static Vector splitArguments(String s) {

        Vector v = new Vector();
        int length = s.length();
        int start;
        int end;

        for (int i = 0 ; i < length ; ) {

            while (i < length && s.charAt(i) == ' ')
                ++i;

            if (i == length) {
                return v;
            }

            start = i;
            end = i;

            // An argument that begins with a quote ends at the next quote, and the quotes are
            // dropped. Without a closing quote the last character is dropped instead.
            if (s.charAt(i) == '\"') {
                ++end;
                while (end < length) {
                    if (s.charAt(end) == '\"') {
                        ++end;
                        break;
                    }
                    ++end;
                }
                // Text right after the closing quote starts the next argument, with no space
                // needed.
                v.addElement(s.substring(start + 1, end - 1));
            }
            else {

                boolean in_quote = false;

                // Inside an unquoted argument, quoted parts may hold spaces, and the quotes are
                // kept in the text.
                while (end < length) {
                    if (s.charAt(end) == '\"') {
                        in_quote = !in_quote;
                    }
                    else {
                        if (s.charAt(end) == ' ' && !in_quote) {
                            break;
                        }
                    }
                    ++end;
                }
                v.addElement(s.substring(start, end));
            }
            i = end;
        }

        return v;
    }

    static void appendArgument(StringBuffer sb, Object o) {

        String arg = o.toString();
        boolean in_quote = false;
        boolean spaces = false;
        int idx;

        // Quotes in the argument toggle the quoted state, so only spaces outside quotes cause
        // wrapping. Without spaces the argument is appended as given.
        for (idx = 0; idx < arg.length(); ++ idx) {
            if (arg.charAt(idx) == '\"') {
                in_quote = !in_quote;
            }
            else {
                if (arg.charAt(idx) == ' ' && !in_quote) {
                    spaces = true;
                    break;
                }
            }
        }

        // A single space separates arguments, and none goes before the first.
        if (sb.length() != 0)
            sb.append(' ');

        if (spaces)
            sb.append('\"');

        sb.append(arg);

        if (spaces)
            sb.append('\"');
    }


    //-------------------------------------------------------------------------
    // Names the workspace and build code calls (WorkspaceFilesContents,
    // WorkspaceProjectNode) for the helpers above.
    //

    /** Outputs of a build: erased by clean, copied to the simulator, with numbered siblings. */
    static final String[] OUTPUT_SUFFIXES = BUILD_OUTPUT_EXTENSIONS;
    static final String[] COPY_SUFFIXES = BUILD_OUTPUT_EXTENSIONS;
    static final String[] SIBLING_SUFFIXES = BUILD_OUTPUT_EXTENSIONS;

    /** The part a numbered sibling adds to the base name: "-1", "-2"; "-*" for all of them. */
    static String siblingPattern(String number) { return optionFlag(number); }

    static String makeRelative(File f, File owner) { return relativePath(f, owner); }

    static String makeRelative(String file, File owner) { return relativePathOf(file, owner); }

    static Vector makeRelativePaths(Vector v, File owner) { return relativePaths(v, owner); }

    static String resolvePath(String file, File owner) { return absolutePath(file, owner); }

    static Vector resolvePaths(Vector v, File owner) { return absolutePaths(v, owner); }

    static File getCanonicalFile(File f) { return canonicalFile(f); }

    static String subst(String s, Object word1) { return format1(s, word1); }

    static String quote(String s) { return quoteIfSpaces(s); }

    static String wildCard(String dotExtension) { return globPattern(dotExtension); }

    static String joinPaths(Vector v) { return joinQuotedElements(v); }

    static void touch(File f) { f.setLastModified(System.currentTimeMillis()); }

    /** Project options may span lines in the project file; on a command line they are one. */
    static String normalizeOptions(String s) {
        return s.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').trim();
    }

    /**
     * A compile command for a makefile (raw) keeps its $(name) references for make; one that
     * the IDE runs itself has them expanded.
     */
    static String formatCommandLine(String s, boolean raw) {
        return raw ? s : expandVariables(s);
    }

    static void checkFileExists(IDE ide, File f) throws IDEError {
        if (!f.exists())
            ide.throwErrorWithArg("ErrorFileNotFound", f.getPath());
    }

    //-------------------------------------------------------------------------
    // Names the IDE, window and debugger code calls for the helpers above.
    //

    static String toHexString(long i, int width) { return toHex(i, width); }

    static String hexRef(int i) { return identityString(i); }

    static String format(String s, Object word1) { return format1(s, word1); }

    static String format(String s, Object word1, Object word2) { return format2(s, word1, word2); }

    static String format(String s, Object word1, Object word2, Object word3, Object word4, Object word5) {
        return format5(s, word1, word2, word3, word4, word5);
    }

    static Vector split(String s, String breakChars) { return tokenize(s, breakChars); }

    static String fitTitle(Container c, String s) { return truncateTitle(c, s); }

    static String boundsToString(Rectangle r) { return rectangleToString(r); }

    static String fileFilterFor(String dotExtension) { return globPattern(dotExtension); }

    static void validateFileName(IDE ide, File file) throws IDEError { checkFileName(ide, file); }

    static void logException(Throwable t) { reportException(t); }

    static void reportError(IDEError e) { IDE.instance.reportError(e); }

    static void beep() { java.awt.Toolkit.getDefaultToolkit().beep(); }

    /** A file is written with its old contents kept as the backup until the write has ended. */
    static void beginSafeWrite(File f) { backup(f); }

    static void endSafeWrite(File f) { deleteBackup(f); }

    /**
     * A new settings file starts as a copy of the window defaults beside it (DefaultWindow.rc), or
     * holds only the header line when there are none, so that it loads as empty settings.
     */
    static void createSettingsFile(File f) {
        try {
            File defaults = new File(f.getParentFile(), "DefaultWindow.rc");
            if (defaults.exists() && copyFileContents(defaults, f))
                return;
            FileOutputStream out = new FileOutputStream(f);
            out.write((IDEProperties.HEADER_LINE + System.getProperty("line.separator")).getBytes());
            out.close();
        } catch (IOException e) {
        }
    }

    /** True if every character is a letter, a digit or one of the extra characters. */
    static boolean isAlphaNumeric(String s, String extra) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isLetterOrDigit(c) && extra.indexOf(c) == -1)
                return false;
        }
        return true;
    }

    static boolean isAlphaNumericWithSpaces(String s) { return isAlphaNumeric(s, " "); }

    static String expandTabs(String s) { return expandTabs(s, IDE.instance.getTabSize()); }
}
