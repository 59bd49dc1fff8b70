package net.rim.ide.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;

/**
 * A <code>Util</code> class is a collection of common utility functions used
 * throughout the JDE.
 * All calls are static.
 *
 */

public class Util {

    // maximum length of a line piece produced by breakString
    private static final int BREAK_LENGTH = 132;

    public static final int MB = 0;
    public static final int KB = 1;
    public static final int BYTES = 2;

    /**
     * This class contains the static methods used for general utility in the
     * JDE; the class contains nothing other than these static methods, and
     * therefore it cannot be instantiated.
     */
    private Util() {
    }

    /**
     * This method turns a <code>Vector</code> comprised of
     * <code>Strings</code> into a normal array.
     *
     * @param v
     *            The <code>Vector</code> of Strings
     * @return String[] An array containing all the entries from the Vector.
     *         <code>v</code>
     */
    public static String [] stringVectorToArray (Vector v)
    {
        String [] sa = new String[v.size()];
        return (String[]) (String[]) v.toArray(sa);
    }

    /**
     * Converts a <code>Hashtable</code> to a String containing a
     * <code>;</code>-separated list of the entries in <code>h</code>. This
     * routine first converts the <code>Hashtable</code> to a
     * <code>Vector</code>then calls <code>vectorToString</code> to get the
     * corresponding String.
     *
     * @param h
     *            A <code>Hashtable</code> with key objects that implement
     *            <code>toString</code>.
     *
     * @return A <code>;</code>-separated list of String representations of the
     *         elements of the <code>Hashtable</code> <code>h</code>
     *
     * @see #vectorToString vectorToString(vector)
     * @see #hashtableToVector hashtableToVector(hash)
     *
     */
    public static String hashtableToString(Hashtable h) {
        return vectorToString(hashtableToVector(h));
    }

    /**
     * Converts a <code>Vector</code> to a String containing a
     * <code>;</code>-separated list of the entries in <code>v</code>
     *
     * @param v
     *            A <code>Vector</code> with elements that have a
     *            <code>toString</code> method.
     *
     * @return A <code>;</code>-separated list of String representations of the
     *         elements of the Vector <code>v</code>
     *
     */
    public static String vectorToString(Vector v) {
        return joinVector(v, false);
    }

    /**
     * Converts a <code>Vector</code> to a String containing a
     * <code>;</code>-separated list of the entries in <code>v</code>. All the
     * entries in the Vector are quoted if necessary.
     *
     * @param v
     *            A <code>Vector</code> with elements that have a
     *            <code>toString</code> method.
     *
     * @return A <code>;</code>-separated list of String representations of the
     *         elements of the Vector <code>v</code>
     *
     */
    public static String vectorToQuotedStrings(Vector v) {
        return joinVector(v, true);
    }

    /**
     * Returns a <code>String</code> with the same intendation as
     * <code>s</code>
     *
     */
    public static String copyIndent(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each tab counts as four spaces; copying stops at the first character that is
            // neither.
            if (c == ' ')
                sb.append(' ');
            else if (c == '\t')
                sb.append("    ");
            else
                break;
        }
        return sb.toString();
    }

    /**
     * Prints the name of a <code>File</code> to a <code>PrintStream</code>.
     *
     * @param out
     *            The <code>PrintStream</code> used to print the name of
     *            <code>f</code>
     * @param f
     *            The file whose name (relative to <code>makefile</code>)
     *            will be printed to <code>out</code>
     */
    public static void printQuotedFile(PrintStream out, File f, File makefile,
                                       String prefix) {
        out.print("\"");
        if (prefix != null) {
            out.print(prefix);
            out.print(File.separator);
        }
        out.print(makeRelative(f, makefile));
        out.print("\"");
    }

    /**
     * Prints the name of a <code>File</code> to a <code>PrintStream</code>,
     * escaping the slashes and quoting the filename if needed.
     *
     * @param out
     *            The <code>PrintStream</code> used to print the name of
     *            <code>f</code>
     * @param f
     *            The file whose name (relative to <code>makefile</code>)
     *            will be printed to <code>out</code>
     */
    public static void printFile(PrintStream out, File f, File makefile) {
        out.print(quoteFile(makeRelative(f, makefile)));
    }

    /**
     * Prints the name of a <code>File</code> to a <code>PrintStream</code>,
     * escaping the slashes and quoting the filename if needed. In addition
     * prints out the four-space indent used in guaranteeing that lists of
     * directory path names in view sets are formatted properly.
     *
     * @param out
     *            The <code>PrintStream</code> used to print the name of
     *            <code>f</code>
     * @param f
     *            The file whose name (relative to <code>makefile</code>)
     *            will be printed to <code>out</code>
     */
    public static void printFileInMacro(PrintStream out, File f, File makefile) {
        out.print("    ");
        printFile(out, f, makefile);
        out.println(" \\");
    }

    /**
     * Puts quotes around a filename if necessary, forcing quotation
     * if the second parameter is true.
     */
    public static String quoteFile(String fileName, boolean force) {
        int fnlen = fileName.length();
        // A name already wrapped in quotes is returned as is, even when force is true, so it is
        // never quoted twice. A lone '"' is shorter than 2 and is not treated as quoted.
        if (fnlen > 1
                && fileName.charAt(0) == '"'
                && fileName.charAt(fnlen - 1) == '"')
            return fileName;
        // Environment variables are expanded only to test for spaces; the name that is returned
        // keeps its $(...) references unexpanded.
        if (!force && replaceEnvVars(fileName).indexOf(' ') == -1)
            return fileName;
        else
            return new StringBuffer().append("\"").append(fileName).append(
                    "\"").toString();
    }

    /**
     * Puts quotes around a filename if the filename contains a space. If the
     * filename is already quoted, it isn't quoted again.
     */
    public static String quoteFile(String fileName) {
        return quoteFile(fileName, false);
    }

    /**
     * Removes a quotes around a file name so it can be manipulated properly
     * as a file name.
     * 
     * @param fileName the possibly quoted name.
     * 
     * @return a new file name that is not quoted.
     */
    public static String removeQuotes(String fileName) {
        // Length over 2 leaves the bare string "\"\"" unchanged instead of returning an empty
        // name.
        if (fileName.startsWith("\"") && fileName.endsWith("\"")
            && fileName.length() > 2)
            return fileName.substring(1, fileName.length() - 1);
        else
            return fileName;
    }

    public static String doubleDollar(String id) {
        // "$(" starts a variable reference and is kept as it is; every other '$' is doubled so it
        // stays a literal. For example "a$b$(X)" becomes "a$$b$(X)".
        for (int index = id.indexOf('$'); index != -1;) {
            if (index + 1 != id.length() && id.charAt(index + 1) == '(') {
                index = id.indexOf('$', index + 2);
            }
            else {
                id = new StringBuffer().append(id.substring(0, index)).append(
                        "$").append(
                        id.substring(index, id.length())).toString();
                // index + 2 skips the '$' just inserted and the original one, so the same
                // character is not doubled again.
                index = id.indexOf('$', index + 2);
            }
        }
        return id;
    }

    public static String arrayToString(String[] s) {
        if (s == null || s.length == 0)
            return "";
        else if (s.length == 1)
            return s[0];
        else {
            StringBuffer sb = new StringBuffer(s[0]);
            for (int i = 1; i < s.length; i++) {
                sb.append(';');
                sb.append(s[i]);
            }
            return sb.toString();
        }
    }

    /**
     * Convert a <code>Vector</code> into a String using the appropriate
     * delimiters.
     */
    private static String joinVector(Vector v, boolean quote) {
        if (v == null) {
            return null;
        }
        if (v.size() == 0)
            return "";
        // Elements are read through toString, so a null element throws.
        String str = v.elementAt(0).toString();
        if (quote) {
            str = quoteFile(str);
        }
        if (v.size() == 1) {
            return str;
        }
        StringBuffer sb = new StringBuffer(str);
        for (int i = 1; i < v.size(); i++) {
            String nextStr = v.elementAt(i).toString();
            if (quote) {
                nextStr = quoteFile(nextStr);
            }
            sb.append(';');
            sb.append(nextStr);
        }
        return sb.toString();
    }

    /**
     * Interprets the string passed in as a <code>Hashtable</code>
     *
     * @param str
     *                  the <code>Hashtable</code> to be parsed
     * @return a <code>Hashtable</code>
     */
    public static Hashtable stringToHashtable(String str) {
        return vectorToHashtable(stringToVector(str));
    }

    /**
     * Splits on newlines and then into pieces of at most BREAK_LENGTH characters; empty lines are
     * dropped. Returns an Object[] for strings and the argument itself for anything else.
     */
    public static Object breakString(Object str) {
        if (str == null)
            return str;
        if (!(str instanceof String))
            return str;
        Vector v = new Vector();
        StringTokenizer t = new StringTokenizer(str.toString(), "\n");
        while (t.hasMoreTokens()) {
            String token = t.nextToken();
            while (token.length() > BREAK_LENGTH) {
                v.addElement(token.substring(0, BREAK_LENGTH));
                token = token.substring(BREAK_LENGTH);
            }
            if (token.length() != 0) {
                v.addElement(token);
            }
        }

        // Always an array for string input, even when it is empty.
        return v.toArray();
    }

    public static void say(Object x) {
        System.out.print(x == null ? "null" : x.toString());
    }

    public static void sayln(Object x) {
        say(x);
        System.out.println("");
    }

    public static boolean isWordDelim(String str, int at) {
        char ch = str.charAt(at);
        if (Character.isJavaIdentifierPart(ch))
            return false;
        switch (ch) {
        default:
            return true;
        case '-':
        case '+':
            // A '+' or '-' counts as part of a word only directly after 'e' or 'E', as in the
            // exponent of "1.5e-3".
            if (at <= 0) // a sign at the start is a delimiter
                return true;

            switch (str.charAt(at - 1)) {
            default:
                return true;
            case 'e':
            case 'E':
                return false; // exponent sign of a number
            }
        case '.':
            // if the char before this symbol (.) is a number AND
            // if the char after this symbol is a number, then
            // consider this to be part of a word that has a decimal
            // point or a floating point number
            if (at > 0
                && Character.isDigit(str.charAt(at - 1))
                && at + 1 < str.length()
                && Character.isDigit(str.charAt(at + 1))) {
                return false;
            }
            // break falls through to return true below; only the digit case above keeps the '.' in
            // the word.
            break;
        }
        return true;
    }

    public static class WordRange {
        public int start;
        public int end;

        WordRange(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    public static WordRange wordRange(String str, int index) {
        if (str == null) {
            return null;
        }
        // A negative index is not checked here and charAt throws for it.
        if (index >= str.length()) {
            return null;
        }

        int start = index;
        // Walk left until a delimiter or before the start of the string; the increment below steps
        // back onto the first word character, which can be index 0.
        while (start >= 0 && !isWordDelim(str, start)) {
            start--;
        }
        start++;

        int end = index;
        while (end < str.length() && !isWordDelim(str, end))
            end++;

        // end <= start happens when index itself is a delimiter, so there is no word to return.
        if (end <= start) {
            return null;
        }

        return new WordRange(start, end);
    }

    public static String wordAt(String str, int index) {
        WordRange range = wordRange(str, index);
        if (range == null) {
            return null;
        }
        return str.substring(range.start, range.end);
    }

    public static int wordEnd(String str, int index) {
        WordRange range = wordRange(str, index);
        if (range == null) {
            return -1;
        }
        return range.end;
    }

    public static int wordStart(String str, int index) {
        WordRange range = wordRange(str, index);
        if (range == null) {
            return -1;
        }
        return range.start;
    }

    public static String replaceEnvVars(String str) {
        return replaceEnvVars(str, true);
    }

    public static String replaceEnvVars(String str, boolean leaveDollarIfVarNotFound) {
        int from = 0;
        int start;

        for (;;) {
            start = str.indexOf("$(", from);
            if (start == -1) {
                break;
            }
            int end = str.indexOf(")", start);
            if (end == -1) {
                break;
            }

            // contains "$(blah)", so pick it off
            String var = str.substring(start + 2, end);
            // Moving past the closing parenthesis lets an unresolved $(name) left in place be
            // skipped on the next search.
            from = end;
            String prop = getEnvVar(var);
            if (prop == null) {
                // try system properties
                prop = System.getProperty(var);
            }
            if (prop == null) {
                if (!leaveDollarIfVarNotFound) {
                    str = replace(str, "$(" + var + ")", "");
                    // The text shifted left after the removal, so the search restarts where the
                    // variable began; a replacement that contains another $( is expanded in turn.
                    from = start; // roll back to try again
                }
            }
            else {
                File f = new File(prop);
                if (f.exists()) {
                    f = getCanonicalFile(f);
                    str = replace(str, "$(" + var + ")", f.getPath());
                    from = start; // roll back to try again
                }
                else {
                    // couldn't find the file, so put in unexpanded
                    // path anyway so error later is more obvious
                    str = replace(str, "$(" + var + ")", prop);
                    from = start; // roll back to try again
                }
            }
        }

        return str;
    }

    /**
     * Replaces "%1" with the object to String.
     */
    public static String subst(String str, Object word) {
        return replace(str, "%1", word);
    }

    public static String subst(String str, Object word1, Object word2) {
        // Higher placeholders are replaced first, so "%1" is replaced last; a substituted value
        // that contains "%1" is therefore substituted again.
        return subst(replace(str, "%2", word2), word1);
    }

    public static String subst(String str, Object word1, Object word2, Object word3) {
        return subst(replace(str, "%3", word3), word1, word2);
    }

    public static String subst(String str, Object word1, Object word2,
                               Object word3, Object word4) {
        return subst(replace(str, "%4", word4), word1, word2, word3);
    }

    public static String subst(String str, Object word1, Object word2,
                               Object word3, Object word4, Object word5) {
        return subst(replace(str, "%5", word5), word1, word2, word3, word4);
    }

    /**
     * Backup path is "~name~" in the same directory.
     */
    private static File backupFile(File file) {
        return new File(new StringBuffer()
                .append(file.getParent())
                .append(File.separator)
                .append("~")
                .append(file.getName())
                .append("~")
                .toString());
    }

    public static boolean hasBackup(File file) {
        return backupFile(file).exists();
    }


    /**
     * copyDir copies the files of a directory to another directory; if the
     * destination does not exist it will be created
     *
     *
     * @param srcDir
     * @param dstDir
     * @return Returns false if the source directory could not be listed.
     * @exception java.io.IOException
     *
     */
    public static boolean copyDir(File srcDir, File dstDir) throws java.io.IOException {
        boolean copied = false;

        // Create dstdir if it does not exist
        if (!dstDir.exists())
          dstDir.mkdir();

        File[] files = srcDir.listFiles();

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // Subdirectories are skipped, so only the top level is copied.
                if (files[i].isDirectory())
                    continue; // Skip recursion
                else {// Copy one file at a time

                    copyFile(files[i].getPath(),
                            new StringBuffer().append(dstDir).append(
                                    File.separator).append(
                                    files[i].getName()).toString());
                }
            }
            copied = true;
        }
        return copied;
    }

    public static void createBackup(File file) {
        try {
            // Failures are ignored, so a missing backup can go unnoticed.
            copyFile(file, backupFile(file));
        }
        catch (IOException e) {
        }
    }

    public static void restoreFromBackup(File file) {
        try {
            copyFile(backupFile(file), file);
            // The backup is erased only once the restore copy has succeeded.
            eraseBackup(file);
        }
        catch (IOException e) {
        }
    }

    public static void eraseBackup(File file) {
        File f = backupFile(file);

        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Returns an array of the indexes in a Vector after a string sort.
     *
     * @param v
     *            The <code>Vector</code> to be sorted.
     * @return An array of ints which specify the sort order of
     *         <code>Vector v</code>. Use sortByIndex to apply this to a
     *         vector.
     * @see #sortByIndex sortByIndex(int[], Vector)
     */
    public static int[] indexSort(Vector v) {
        // Zero or one element needs no sorting; the one-element result {0} is already the identity
        // order.
        if (v.size() <= 1)
            return new int[v.size()];
        int index[] = new int[v.size()];
        for (int i = 0; i < index.length; i++)
            index[i] = i;
        boolean change;
        // Bubble sort on the case-ignoring toString order. It swaps v itself in place, and index
        // follows each swap so index[k] names the original position of the element now at k.
        do {
            change = false;
            for (int i = 1; i < v.size(); i++) {
                Object e1 = v.elementAt(i - 1);
                Object e2 = v.elementAt(i);
                if (e1.toString().compareToIgnoreCase(e2.toString()) > 0) {
                    v.setElementAt(e2, i - 1);
                    v.setElementAt(e1, i);
                    int temp = index[i];
                    index[i] = index[i - 1];
                    index[i - 1] = temp;
                    change = true;
                }
            }
        }
        while (change);
        return index;
    }

    /**
     * Builds a new vector whose i'th element is the element of
     * <code>v</code> at position index[i]. This is usually called with the
     * result of indexSort.
     *
     * @param index
     *            An integer array giving, for each position of the new
     *            Vector, the index of the element of <code>v</code> to use.
     * @param v
     *            The <code>Vector</code> to be sorted
     * @return A new <code>Vector</code> with the elements of <code>v</code>
     *         in the order given by <code>index</code>.
     * @see #indexSort
     */
    public static Vector sortByIndex(int[] index, Vector v) {
        Vector w = new Vector();
        for (int i = 0; i < v.size(); i++) {
            // index must hold at least v.size() entries; every v.size() entry of it is read.
            w.addElement(v.elementAt(index[i]));
        }
        return w;
    }

    /**
     * Returns a String like "nnn.xK" from the int i representing bytes
     *
     * @param i
     *            integer which is being converted to a string representing K
     * @return A string representation of i, with decimal place
     */
    public static String formatK(int i) {
        // Exactly 1024 and below print as plain bytes. The fraction is truncated to one digit:
        // 1536 gives 1 and (512*10)/1024 = 5, so "1.5K".
        if (i > 1024) {
            int numK, point;
            numK = i / 1024;
            point = ((i % 1024) * 10) / 1024;
            return new StringBuffer().append(numK).append(".").append(
                                                                      point).append(
                                                                                    "K").toString();
        }
        else
            return new StringBuffer().append("").append(i).toString();
    }

    /**
     * Same as convertToBytes(String, int) except will automatically detect
     * which type of units the given txt is in. Here are some example of
     * String this function can understand:
     * <ul>
     * <li>2.2k (2.2Kb, 2.2K, 2.2kb)</li>
     * <li>10m (10Mb, 10M, 10mb)</li>
     * <li>1324kb (1324k, 1324b, 1324b)</li>
     * <li>2232 (same as 2232b or 2232bytes)</li>
     * </ul>
     * <p>
     * Note: An Integer cannot be larger than 2^31 - 1, this is the maximum
     * bytes possible. Values that are too large when converted to bytes are
     * not detected here.
     *
     * @param txt
     *            The String argument we're trying to convert into bytes
     * @return int - The amount of bytes in the txt
     */
    public static int convertToBytes(String txt) {
        if (txt == null || txt.trim().length() == 0)
            return -1;

        txt = txt.toLowerCase();

        int unitIndex;
        int returnBytes;
        // Only the first unit letter is used and the text after it is dropped: "10mb" becomes "10"
        // in MB. 'm' is checked before 'k' and 'b'.
        if ((unitIndex = txt.indexOf("m")) != -1) {
            txt = txt.substring(0, unitIndex);
            returnBytes = convertToBytes(txt, Util.MB);
        }
        else if ((unitIndex = txt.indexOf("k")) != -1) {
            txt = txt.substring(0, unitIndex);
            returnBytes = convertToBytes(txt, Util.KB);
        }
        else // default
        {
            unitIndex = txt.indexOf("b");
            if (unitIndex != -1) {
                txt = txt.substring(0, unitIndex);
            }

            returnBytes = convertToBytes(txt, Util.BYTES);
        }
        return returnBytes;

    }

    /**
     * Converts some String representation of a value in bytes, kilobytes, or
     * megabytes into its most corresponding byte value.
     *
     * Maximum is INT_MAX = 2^31 - 1
     *
     * @param txt
     *            The String argument we're trying to convert into bytes
     * @param unit
     *            The unit that <code>txt</code> is in: Util.BYTES,
     *            Util.KB, or Util.MB
     * @return int The amount of bytes in the txt. Returns -1 if there was an
     *         error parsing parsing the txt. 0 if txt == 0.
     * @see #convertToBytes(String)
     */
    public static int convertToBytes(String txt, int unit) {
        int i = txt.indexOf(".");
        int returnBytes = -1;
        try {
            if (i != -1) {
                float f = Float.parseFloat(txt);
                switch (unit) {
                case Util.BYTES:
                    // Math.round(float) turns the float into an int, clamping values out of range
                    // to Integer.MIN_VALUE or MAX_VALUE.
                    returnBytes = Math.round(f);
                    break;
                case Util.KB:
                    returnBytes = Math.round(f * 1024);
                    break;
                case Util.MB:
                    returnBytes = Math.round(f * 1024 * 1024);
                    break;
                default:
                    break;
                }
            }
            else {
                int x;
                try {
                    x = Integer.parseInt(txt);
                }
                catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                    return -1;
                }
                switch (unit) {
                case Util.BYTES:
                    returnBytes = x;
                    break;
                case Util.KB:
                    // Integer products can overflow here: 2048m gives 2048*1048576 = 2^31, which
                    // wraps to a negative value.
                    returnBytes = x * 1024;
                    break;
                case Util.MB:
                    returnBytes = x * 1024 * 1024;
                    break;
                default:
                    returnBytes = x;
                    break;
                }
            }
        }
        catch (Throwable t) {
        }
        return returnBytes;
    }

    public static String formatPercent(int i, int of) {
        if (i == 0 || of == 0)
            return "0";
        else
            return new StringBuffer().append("").append(((i * 100) / of)).toString();
    }

    public static String makePrintable(String str) {
        char[] ca = str.toCharArray();
        for (int i = 0; i < ca.length; i++) {
            char c = ca[i];
            // Characters below space or above 128 are made printable: whitespace becomes ' ',
            // others '.'. Code 127 and 128 pass through unchanged.
            if (c < ' ' || c > 128) {
                if (Character.isWhitespace(c)) {
                    ca[i] = ' ';
                }
                else {
                    ca[i] = '.';
                }
            }
        }
        return new String(ca);
    }

    public static int parseHex(String str) throws NumberFormatException {
        if (str.startsWith("0x")) {
            str = str.substring(2);
        }

        return Integer.parseInt(str, 16);
    }

    static int versionMajor = 0, versionMinor = 0;

    /**
     * Return true if the version the running JVM is at least as high as the
     * version given as the argument, otherwise return false
     *
     * @param major
     * @param minor
     * @return if the version running is as high as the argument given
     */
    public static boolean isJDKVersion(int major, int minor) {
        // versionMajor set to 0 marks "not yet parsed". Two tokens are read, so "1.4.2" gives 1
        // and 4. Only leading digits of each token are used; a missing minor counts as 0.
        if (versionMajor == 0) {
            StringTokenizer t = new StringTokenizer(System.getProperty(
                                                                       "java.version").toString(), ".", false);
            versionMajor = leadingInt(t.nextToken());
            versionMinor = t.hasMoreTokens() ? leadingInt(t.nextToken()) : 0;
        }

        if (versionMajor > major)
            return true;
        if (versionMajor < major)
            return false;
        if (versionMinor >= minor)
            return true;
        else
            return false;
    }

    private static int leadingInt(String s) {
        int i = 0;
        while (i < s.length() && Character.isDigit(s.charAt(i)))
            i++;
        return i == 0 ? 0 : Integer.parseInt(s.substring(0, i));
    }

    ////////////////////////////////////////////////////////////
    // File extension manipulations.

    public static final String defExtension = ".def";
    public static final String alxExtension = ".alx";
    public static final String codeExtension = ".cod";
    public static final String cExtension = ".c";
    public static final String cPlusPlusExtension = ".cpp";
    public static final String hExtension = ".h";
    public static final String hPlusPlusExtension = ".hpp";
    public static final String wtsExtension = ".wts";
    public static final String cslExtension = ".csl";
    public static final String csoExtension = ".cso";
    public static final String csvExtension = ".csv";
    public static final String debugExtension = ".debug";
    public static final String dmpExtension = ".dmp";
    public static final String dllExtension = ".dll";
    public static final String exportExtension = ".export.xml";
    public static final String gifExtension = ".gif";
    public static final String htmlExtension = ".html";
    public static final String jarExtension = ".jar";
    public static final String jadExtension = ".jad";
    public static final String javaExtension = ".java";
    public static final String jsExtension = ".js";
    public static final String projectExtension = ".jdp";
    public static final String workspaceExtension = ".jdw";
    public static final String jpgExtension = ".jpg";
    public static final String keyExtension = ".key";
    public static final String lstExtension = ".lst";
    public static final String pngExtension = ".png";
    public static final String rapcExtension = ".rapc";
    public static final String languageResourceExtension = ".rrc";
    public static final String languageHeaderExtension = ".rrh";
    public static final String keyMapResourceExtension = ".rcmap";
    public static final String keyMapHeaderExtension = ".rhmap";
    public static final String txtExtension = ".txt";
    public static final String xmlExtension = ".xml";
    public static final String manifestExtension = ".manifest.xml";

    public static final String [] xmlExtensions =
            { ".xml", ".xsd", ".htm", ".html", ".xhtml", ".svg", ".wml",
                    ".theme" };
    public static final String [] siblingFileExtensions =
            { lstExtension, debugExtension };
    public static final String [] outputFileExtensions =
            { codeExtension, jarExtension, lstExtension, debugExtension,
                    cslExtension, csoExtension, wtsExtension };
    public static final String [] deployableFileExtensions =
            { codeExtension, jarExtension, lstExtension, debugExtension,
                    cslExtension, csoExtension, wtsExtension };
    public static final String [] deployableFileExtensionsRIM =
            { codeExtension, debugExtension, cslExtension, csoExtension };
    public static final String [] eraseableFileExtensions =
            { codeExtension, lstExtension, debugExtension, cslExtension,
                    csoExtension, wtsExtension };
    public static final String [] imageExtensions =
            { pngExtension, gifExtension, jpgExtension };

    public static String wildCard(String all) {
        if (all == null || all.length() == 0)
            return "*";
        StringBuffer wild = new StringBuffer();
        StringTokenizer tok = new StringTokenizer(all, ";");
        String separator = "";
        while (tok.hasMoreTokens()) {
            wild.append(separator);
            String ext = tok.nextToken();
            // An empty token cannot occur because StringTokenizer drops empty tokens; a leading
            // '.' is kept, otherwise "*." is added.
            if (ext.charAt(0) == '.')
                wild.append(new StringBuffer().append("*").append(ext).toString());
            else
                wild.append(new StringBuffer().append("*.").append(ext).toString());
            separator = ";";
        }
        return wild.toString();
    }

    private static Properties envVars = new Properties();
    private static Vector envVarsStack = new Vector();

    /**
     * Copies the shell environment through "cmd /c set"; each "NAME=value" line is split at the
     * first '=' and lines without one are skipped.
     */
    public static void initEnvVars () {
        Vector v = new Vector();
        // listen to stream (of strings)
        runCommand("cmd /c set", v);
        for (int i=0; i<v.size(); i++) {
            String s = (String) v.elementAt(i);
            int eq = s.indexOf("=");
            if (eq == -1) {
                continue;
            }
            String name = s.substring(0,eq);
            String value = s.substring(eq+1);
            setEnvVar(name, value);
        }
    }

    public static void addSystemPropertiesToEnvVars() {
        // add e.g. java.home
        Properties systemProperties = System.getProperties();

        for (Enumeration enu = systemProperties.propertyNames();
                 enu.hasMoreElements(); ) {
            String key = (String) enu.nextElement();
            if (key == null) {
                continue;
            }

            setEnvVar(key, System.getProperty (key));
        }
    }

    public static void setEnvVar (String var, String value) {
        // Names are upper-cased on every store, lookup and removal, so variable names match
        // regardless of case.
        envVars.setProperty(var.toUpperCase(),value);
    }

    public static String getEnvVar (String key) {
        return envVars.getProperty(key.toUpperCase());
    }

    public static Vector getEnvVars () {
        Vector v = new Vector();
        for (Enumeration e=envVars.keys(); e.hasMoreElements(); ) {
            v.add(e.nextElement());
        }
        return v;
    }

    public static void clearEnvVar (String key) {
        envVars.remove(key.toUpperCase());
    }

    public static Properties cloneEnvVars () {
        return (Properties) envVars.clone();
    }

    public static void pushEnvVars () {
        // Saves a copy of the current table; popEnvVars restores the copy most recently pushed.
        envVarsStack.addElement(envVars.clone());
    }

    public static void popEnvVars () {
        // Popping an empty stack makes elementAt(-1) throw.
        int index = envVarsStack.size() - 1;
        envVars = (Properties) envVarsStack.elementAt(index);
        envVarsStack.removeElementAt(index);
    }

    public static String[] propertiesToArray(Properties props) {
        // Sized by size(), but propertyNames also returns default keys, which would overflow this
        // array.
        String[] array = new String[props.size()];

        Enumeration e = props.propertyNames();

        int i=0;

        while(e.hasMoreElements()) {
            String key = (String)e.nextElement();
            String value = props.getProperty(key);

            array[i] = new StringBuffer().append(key).append("=").append(value).toString();
            i++;
        }

        return array;
    }

    public static boolean isXmlExtension(String name) {
        for (int i=0; i<xmlExtensions.length; i++)
            if (name.endsWith(xmlExtensions[i])) {
                return true;
            }

        return false;
    }

    /**
     * makeRelative returns a string containing the name of fileName as
     * specified by <code>f</code>, relative to the parent directory of
     * <code>owner</code>. The prefix, if given, is prepended to the
     * result.
     *
     * @param f
     *            The file whose filename will be made relative to the parent
     *            directory of <code>owner</code>.
     * @param owner
     *            The file whose parent directory should be used as the
     *            ancestor directory used in this operation.
     *
     * @return A filename which is the filename of <code>f</code> relative to
     *         the parent directory of <code>owner</code>.
     *
     * @see #makeRelative(String, File)
     *
     */
    public static String makeRelative(File f, File owner, String prefix) {
        // Pass paths starting with an environment variable through unchanged
        if (f.getPath().startsWith("$(")) {
            return f.getPath();
        }

        // get the parent directory name of owner
        String to = owner.getParent();

        // make sure that name ends with a separator
        if (!to.endsWith(File.separator)) {
            to = new StringBuffer().append(to).append(File.separator).toString();
        }

        // start with the absolute path name in f
        String name = f.getPath();

        // The fast path is a file inside owner's directory: the directory part is stripped.
        if (!name.startsWith(to)) {
            // no canonical file is required, so we just have to find
            // the largest common directory then build relative path.
            String commonPrefix = to;

            // Trim one character at a time until name starts with the prefix; the loop ends at the
            // empty string at worst, which always matches.
            while (!name.startsWith(commonPrefix))
                commonPrefix = commonPrefix.substring(
                                                      0,
                                                      commonPrefix.length()
                                                              - 1);

            if (commonPrefix.length() == 0) {
                // absolute -- no common components
                if (prefix != null) {
                    return new StringBuffer().append(prefix).append(name).toString();
                }
                else {
                    // no common components and no prefix, so just return
                    // the absolute path
                    return name;
                }
            }

            // find count of remaining components
            int index = commonPrefix.lastIndexOf(File.separator) + 1;
            // strip commonPrefix (no trailing \) from both "name" and "to"
            name = name.substring(index);
            to = to.substring(index);

            // create relative name component by pre-connecting
            // all the parts in "to" with ..\ and add in the "name"
            index = -1;
            // One "..\" is prepended for every separator left in "to", that is, for every
            // directory of owner below the common ancestor. With to "a\b\" and name "c\x.java" the
            // result is "..\..\c\x.java".
            while ((index = to.indexOf(File.separator, index + 1)) != -1) {
                StringBuffer sb = new StringBuffer("..");
                sb.append(File.separator).append(name);
                name = sb.toString();
            }
        }
        else {
            // strip the owner's parent ("to") from the "name"
            name = name.substring(to.length());
        }

        // tack on relative path prefix and we're done
        if (prefix != null) {
            return new StringBuffer().append(prefix).append(name).toString();
        }
        else {
            return name;
        }
    }

    public static String makeRelative(File f, File owner) {
        return makeRelative(f, owner, null);
    }

    public static String makeRelative(String fileName, File owner, String prefix) {
        File f = new File(fileName);
        return makeRelative(f, owner, prefix);
    }

    public static String makeRelative(String fileName, File owner) {
        File f = new File(fileName);
        return makeRelative(f, owner, null);
    }

    public static boolean isAbsolute(String name) {
        // see if "name" is absolute: a drive letter or a leading slash
        if (name.length() < 2) {
            return false;
        }

        // A drive letter such as "C:" or a leading slash or backslash counts as absolute.
        if (name.charAt(1) == ':') {
            return true;
        }

        char ch = name.charAt(0);
        if (ch == '/') {
            return true;
        }

        if (ch == '\\') {
            return true;
        }

        return false;
    }

    /**
     * Make an absolute path (canonical) from name <code>other</code> and
     * make name relative to it. This makes sure things like C:/foo/../bar.abc
     * get turned into C:/bar.abc, if the <code>other</code> is also
     * absolute.
     *
     * @param name
     *            The name to be converted to an absolute path
     *
     * @param other
     *            The arbitrary directory name to be used as the ancestor root
     *            for relative path name <code>name</code>
     *
     * @return A canonical absolute path name for <code>name</code>.
     */
    public static String makeAbsolute (String name, File other) {
        // if using environment variable, return the name itself
        // always.
        if( name.startsWith("$(")) {
            return name;
        }

        if (!isAbsolute(name)) {
            // A relative name resolves against owner's parent directory, not owner itself.
            name = new StringBuffer().append(other.getParent()).append(File.separator).append(name).toString();
        }

        // make canonical (so ../ and ./ get processed correctly
        return getCanonicalFile(new File(name)).getPath();
    }

    /**
     * Convenience method for converting a list of file names into relative
     * names
     *
     * @param v
     *            A <code>Vector</code> with elements of type
     *            <code>String</code>.
     * @param owner
     *            The <code>File</code> to use for the root ancestor
     *            directory
     * @param prefix
     *            An optional prefix to prefix each filename with.
     * @return <code>Vector</code> Each <code>String</code> in Vector
     *         <code>v</code> made relative to <code>owner</code> with an
     *         optional prefix.
     */
    public static Vector makeRelativeVector(Vector v, File owner, String prefix) {
        Vector newV = new Vector();

        for (int i = 0; i < v.size(); i++)
            newV.addElement(makeRelative((String) v.elementAt(i), owner, prefix));

        return newV;
    }

    public static Vector makeRelativeVector(Vector v, File owner) {
        return makeRelativeVector(v, owner, null);
    }

    public static Vector makeAbsoluteVector(Vector v, File owner) {
        Vector newV = new Vector();

        for (int i = 0; i < v.size(); i++)
            newV.addElement(makeAbsolute((String) v.elementAt(i), owner));

        return newV;
    }

    /**
     * Returns true or false specifying whether any of the strings in
     * <code>v1</code>, one a per element basis, are different than the
     * strings in <code>v2</code>. NOTE: Comparison is case sensitive.
     *
     * @param v1
     *            A <code>Vector</code> containing <code>String</code>s
     *            to be compared to the <code>String</code>s in v2.
     * @param v2
     *            The other <code>Vector</code> containing <code>String</code>s
     *            to be compared to the <code>String</code>s in v1.
     *
     * @return <code>boolean</code> A <code>boolean</code> value indicating
     *         whether the strings in the two vectors are different.
     */
    public static boolean stringVectorsDiffer(Vector v1, Vector v2) {
        // Only one of them being null counts as differing; two nulls are equal.
        if ((v1 == null) != (v2 == null))
            return true;
        if (v1 == null)
            return false;
        if (v1.size() != v2.size())
            return true;
        for (int i = 0; i < v1.size(); i++)
            if (v1.elementAt(i).toString().compareTo(
                                                     v2.elementAt(i).toString()) != 0)
                return true;

        return false;
    }

    /**
     * Builds the suffix used to name sibling files, e.g. "-1".
     */
    public static String makeSiblingExtension(String s) {
        return new StringBuffer().append("-").append(s).toString();
    }

    /**
     * Indicates whether the file is a java file
     *
     * @param f
     *            <code>File</code> to be determined if it is of type java
     * @return true if the path of <code>f</code> ends with ".java"
     */
    public static boolean isJavaFile(File f) {
        if (f == null) {
            return false;
        }
        else {
            String name = f.getPath();
            return name.endsWith(Util.javaExtension);
        }
    }

    /**
     * Splits a string into its space-separated parameters
     *
     * @param s
     *            The string being parsed for its parameters
     * @return <code>Vector</code> a vector containing all the parameters
     */
    public static Vector parseStrings(String s) {
        Vector v = new Vector();
        int length, i, start, end;
        boolean inQuote;

        length = s.length();

        for (i = 0; i < length;) {
            while (i < length && s.charAt(i) == ' ')
                i++;
            if (i == length)
                break;
            start = i;
            end = i;
            if (s.charAt(i) == '"') {
                // scan quoted string
                end++;
                while (end < length) {
                    if (s.charAt(end) == '"') {
                        end++;
                        break;
                    }
                    end++;
                }
                v.addElement(s.substring(start + 1, end - 1));
            }
            else {
                // scan unquoted string
                inQuote = false;
                while (end < length) {
                    if (s.charAt(end) == '"') {
                        inQuote = !inQuote;
                    }
                    else if (s.charAt(end) == ' ' && !inQuote) {
                        break;
                    }
                    end++;
                }
                v.addElement(s.substring(start, end));
            }
            i = end;
        }
        return v;
    }

    /**
     * Appends an object to a StringBuffer, quoting it if necessary. It inserts
     * a space before the object if the StringBuffer is not empty. It calls
     * toString() to generate the string to be appended.
     */
    public static void appendQuoted(StringBuffer sb, Object o) {
        // A space outside quotes forces wrapping quotes; spaces inside an embedded "..." run do
        // not.
        String s = o.toString();

        // scan the string to determine if it needs quotes.
        // note it could already contain quotes in the middle.
        boolean inQuote = false;
        boolean hasSpace = false;
        for (int index = 0; index < s.length(); index++) {
            if (s.charAt(index) == '"') {
                inQuote = !inQuote;
            }
            else if (s.charAt(index) == ' ' && !inQuote) {
                hasSpace = true;
                break;
            }
        }

        // ensure proper spacing before appending object
        if (sb.length() != 0)
            sb.append(' ');
        if (hasSpace)
            sb.append('"');
        sb.append(s);
        if (hasSpace)
            sb.append('"');
    }

    /**
     * Determines the path to the IDE binary directory, assuming the directory
     * structure of the jar are the same as the installation
     *
     * @param jarName
     *            The name of the jar being searched for to determine its
     *            location
     *
     * @return a String naming the path to the IDE binaries
     */

    public static String calculateHomePath(String jarName) {
        String homePath = System.getProperty("java.class.path");

        if (homePath == null) {
            // assume directory
            homePath = ".";
        }

        // With ';' separated entries the first containing both jarName and ".jar" is used; a
        // single entry is used as it is.
        if (homePath.indexOf(";") != -1) {
            // we have a class path separated by ;
            StringTokenizer t = new StringTokenizer(homePath, ";");
            while (t.hasMoreTokens()) {
                String tok = t.nextToken();
                if (tok.indexOf(jarName) != -1
                    && tok.indexOf(".jar") != -1) {
                    // this is likely the jar we are looking for
                    homePath = tok;
                    break;
                }
            }
        }

        // The parent of the canonical jar or directory is the home path.
        return getCanonicalFile(new File(homePath)).getParent();

    }

    /**
     * Checks if the string <code>expr</code> contains an unmatched quote
     *
     */
    public static boolean hasUnmatchedQuote(String expr) {
        // A backslash skips the character after it, so escaped quotes are not counted; each quote
        // kind is unmatched when its count is odd.
        int single = 0, duble = 0, i;
        for (i = 0; i < expr.length(); i++) {
            switch (expr.charAt(i)) {
            case '\\':
                i++; // skip the next punctuation
                break;
            case '"':
                duble++;
                break;
            case '\'':
                single++;
                break;
            }
        }
        // The low bit of each count tells whether it is odd.
        return (single & 1) != 0 || (duble & 1) != 0;
    }

    /**
     * Creates a <code>Vector</code> containing all the siblings of the
     * <code>File</code> whose name and path is <code>fileName</code> and
     * <code> relativePath</code>, containing all the instances regardless
     * of if changed
     */
    public static Vector getSiblingList(String fileName, String path,
                                        String extension) {
        Vector v = new Vector();
        int index;
        String sibling = "";

        // Looks for name+ext, then name-1+ext, name-2+ext, and so on, stopping at the first one
        // missing; a gap hides every later sibling.
        for (index = 0;; index++) {
            StringBuffer sb = new StringBuffer(path);
            sb.append(File.separator).append(fileName).append(sibling).append(
                                                                              extension);
            File f = new File(sb.toString());
            if (!f.exists()) {
                return v;
            }
            v.add(f);
            sibling = Util.makeSiblingExtension(Integer.toString(index + 1));
        }

    }

    /**
     * Adds all the elements of <code>other</code> to <code>v</code>
     *
     * @param v
     *            a <code>Vector</code>
     * @param other
     *            a <code>Vector</code> whose elements are addedto
     *            <code>v</code>
     */
    public static void addVector(Vector v, Vector other) {
        for (int i = 0; i < other.size(); i++) {
            v.addElement(other.elementAt(i));
        }
    }

    public static void throwError(String res, Object word1, Object word2, Object word3, Object word4)
            throws IDEError {
        throw new IDEError(subst(Resources.get(res), word1, word2, word3, word4));
    }

    public static void throwError(String res, Object word1, Object word2, Object word3)
            throws IDEError {
        throw new IDEError(subst(Resources.get(res), word1, word2, word3));
    }

    public static void throwError(String res, Object word1, Object word2)
            throws IDEError {
        throw new IDEError(subst(Resources.get(res), word1, word2));
    }

    public static void throwError(String res, Object word) throws IDEError {
        throw new IDEError(subst(Resources.get(res), word));
    }

    public static void throwError(String res) throws IDEError {
        throw new IDEError(Resources.get(res));
    }

    public static Vector fileToStringVector(Vector v, File owner) {
        Vector newV = new Vector();
        for (int i = 0; i < v.size(); i++) {
            newV.addElement(Util.makeRelative(((File) v.elementAt(i)).getPath(), owner));
        }
        return newV;
    }

    public static Vector stringToFileVector(Vector v, File owner) {
        Vector newV = new Vector();
        for (int i = 0; i < v.size(); i++) {
            newV.addElement(new File(makeAbsolute(v.elementAt(i).toString(), owner)));
        }
        return newV;
    }

    /**
     * Parse the RRH file and pull out every id/value pair. put in hashtable
     * where "id" is key, the number is value. Returns the package name
     * declared in the file, or null on error.
     *
     */

    public static String parseRRHFile(String rrhPath, Hashtable ht) {
        try {
            boolean inMultiLineComment = false;
            boolean inPackage = false;
            String pakkage = null;

            BufferedReader rdr = new BufferedReader(new InputStreamReader(
                                                                          new FileInputStream(rrhPath)));
            for (;;) {
                String id = "", line;

                line = rdr.readLine();
                if (line == null)
                    break;
                line = line.trim();
                // Delimiters are returned as tokens so comment markers, '#', '=' and ';' can be
                // told apart from identifiers.
                StringTokenizer tok = new StringTokenizer(line,
                                                          "/*#;= \t\n\r\f",
                                                          true);
                while (tok.hasMoreTokens()) {
                    String s = tok.nextToken().trim();
                    if (s.length() == 0)
                        continue;

                    boolean hasNext = tok.hasMoreTokens();
                    if (inMultiLineComment) {
                        if (s.equals("*") && hasNext) {
                            // consume the next token
                            s = tok.nextToken().trim();
                            if (s.equals("/")) {
                                // we're out of the comment, so
                                // keep on going as if we never
                                // saw the comment start
                                inMultiLineComment = false;
                            }
                        }
                        continue; // ignore rest of line
                    }
                    else if (s.equals("/") && hasNext) {
                        s = tok.nextToken().trim();
                        if (s.equals("/")) {
                            // we're in a single
                            // line comment, so
                            // ignore rest of line
                            // and get next one
                            break;
                        }

                        // could be start of /* */ or might
                        // just be a slash
                    }
                    else if (s.equals("#") && hasNext && id != null) {
                        inPackage = false;
                        // a #define statement of form:
                        // #define FOO bar
                        tok.nextToken(); // the #define
                                         // "keyword"
                    }
                    else if (s.equals("=") && hasNext && id != null) {
                        inPackage = false;
                        // a constant using syntax
                        // foo = bar

                        // Accumulate Java resource id/value pairs
                        ht.put(id, tok.nextToken());
                    }
                    else if (s.equals(";")) {
                        inPackage = false;
                        // do nothing...used to terminate
                        // lone Java constants
                    }
                    else if (s.equals("package") && hasNext) {
                        inPackage = true;
                    }
                    else if (inPackage) {
                        pakkage = s;
                        inPackage = false;
                    }
                    else {
                        // remember the possible
                        // identifier
                        id = s;
                    }
                } // end hasMoreTokens
            } // end infinite for loop
            return pakkage;
        }
        catch (Throwable t) {
        }

        return null;
    }

    public static char getMnemonic(String name) {
        int amp = name.indexOf('&');
        if (amp == -1)
            return 0;
        // '&' as the last character makes charAt(amp + 1) throw.
        return name.charAt(amp + 1);
    }

    public static String stripMnemonic(String name) {
        return stripChar(name, '&');
    }

    private static String stripChar(String name, char ch) {
        // Only the first occurrence of the character is removed.
        int amp = name.indexOf(ch);

        if (amp == -1)
            return name;

        return new StringBuffer().append(name.substring(0, amp)).append(
                name.substring(amp + 1)).toString();
    }

    public static String fill(int n, char c) {
        char[] ca = new char[n];
        Arrays.fill(ca, c);

        return new String(ca);
    }

    private static String[] blankCache = new String[10];
    static {
        blankCache[0] = "";

        for (int i = 1; i < blankCache.length; i++) {
            blankCache[i] = fill(i, ' ');
        }
    }

    public static String blanks(int n) {
        // n of 9 is cached but not used because of the -1; it is rebuilt by fill, which returns
        // the same blanks.
        if (n < blankCache.length - 1) {
            // in cache
            return blankCache[n];
        }

        return fill(n, ' ');
    }

    // if eclipseStyle is true, format hex refs like this: "id=1234"
    // instead of this: "@123"
    private static boolean eclipseStyle;

    // Windows can only handle a path that is 260 characters long.
    // break drive letter 'c:\' from length.
    public static final int MAX_DIRECTORY_ELEMENT = 128;
    public static final int MAX_PATH = 260-6;

    private static Hashtable internTable = new Hashtable();

    private static Hashtable canonicalParentCache = new Hashtable();

    private static Hashtable canonicalFileCache = new Hashtable();

    /**
     * Convert a value into a hexadecimal string without the "0x"
     * prefix. It adds leading zeros.
     */
    public static String rawHex(long l, int digits) {
        StringBuffer sb = new StringBuffer(digits);
        // Emits exactly `digits` hex digits, low nibble first, each inserted at the front. Higher
        // digits are dropped: rawHex(0x1234, 2) is "34".
        for (; --digits >= 0; l >>= 4) {
            sb.insert(0, "0123456789ABCDEF".charAt((int) (l & 0xF)));
        }

        return sb.toString();
    }

    /**
     * Convert a value into a hexadecimal string with the "0x" prefix.
     * It adds leading zeros.
     */
    public static String hex(long l, int digits) {
        return new StringBuffer().append("0x").append(rawHex(l, digits)).toString();
    }

    /**
     * Convert a 32-bit value into a hexadecimal string with the "0x" prefix.
     * It adds leading zeros.
     */
    public static String hex(int i) {
        return hex(i, 8);
    }

    /**
     * Set the hex reference style, either eclipse style (where IDE ids are
     * shown as "id=1234") or the old JDE style (where IDE ids are shown like
     * "@1234").
     */
    public static void setEclipseStyle(boolean es) {
        eclipseStyle = es;
    }

    public static String hexRef(int i) {
        if (i == 0) {
            return "null";
        }
        else if (eclipseStyle) {
            // (long)(i & 0xFFFFFFFF) is still the signed int widened, so negative ids print with a
            // minus sign.
            return new StringBuffer().append("id=").append(Long.toString((long) (i & 0xFFFFFFFF), 10)).toString();
        }
        else {
            return new StringBuffer().append("@").append(rawHex(i, 8)).toString();
        }
    }

    /**
     * Helper method for string substitution. In <code>str</code>, replace
     * every instance of <code>oldObj</code> with <code>newObj</code>.
     *
     * @param str
     *                  The base <code>String</code> with an area of the string
     *                  that needs to be changed to represent something new.
     *
     * @param oldObj
     *            The object that will be replaced for the <code>newObj</code>
     *            object within the <code>str</code> string.
     *
     * @param newObj
     *            The object that will replace the <code>oldObj</code> object
     *            within the <code>str</code> string.
     *
     * @return <code>String</code> The <code>String</code> <code>str</code>
     *         with the oldObj String representation swapped for the newObj
     *         String representation.
     */
    public static String replace(String str, Object oldObj, Object newObj) {
        if (str == null)
            return str;
        if (oldObj == null)
            return str;
        // A null newObj leaves str unchanged, so the "" fallback below is never reached.
        if (newObj == null)
            return str;
        String oldStr = oldObj.toString();
        String newStr = (newObj == null) ? "" : newObj.toString();

        int fromIndex = 0;
        int oldIndex;
        while ((oldIndex = str.indexOf(oldStr, fromIndex)) != -1) {
            str = new StringBuffer().append(str.substring(0, oldIndex)).append(newStr).append(
                                                                                              str.substring(oldIndex
                                                                                                      + oldStr.length())).toString();
            // The search continues after the inserted text, so a replacement that contains oldStr
            // cannot loop forever.
            fromIndex = oldIndex + newStr.length();
        }
        return str;
    }

    public static String makeTempFileName(String path) {
        // Separators and drive colons are flattened so the whole path becomes one file name in the
        // temp directory.
        path = Util.replace(path, "\\", "_");
        path = Util.replace(path, "/", "_");
        path = Util.replace(path, ":", "-drive");
        // ".jar" becomes "-jar" so the temp entry no longer carries a jar extension.
        if (path.toLowerCase().endsWith(".jar")) {
            path =
                    new StringBuffer().append(
                                              path.substring(0, path.length()
                                                      - Util.jarExtension.length())).append(
                                                                                            "-jar").toString();
        }
        return path;
    }

    public static File makeTempFile(String directory, String path) {
        return makeTempFile(directory, path, MAX_DIRECTORY_ELEMENT);
    }

    public static File makeTempFile(String directory, String path, int maxLength) {
        // create directory if needed
        File jarTempDir = new File(directory);
        if (!jarTempDir.exists()) {
            jarTempDir.mkdir();
        }

        // convert to a single element path name in the tmp directory
        String fileName = makeTempFileName(path);

        // if length exceeds max, then we need to shorten the
        // filename to at most maxLength characters.
        if (fileName.length() > maxLength) {
            StringBuffer sb = new StringBuffer();
            byte[] sha = Util.SHA1(fileName);

            // compute how many chars are left for filler, put 1/2 at
            // start of the path and 1/2 at the end.
            int ends = (maxLength - sha.length * 2 - 2) / 2;
            if (ends < 0)
                ends = 0;
            sb.append(fileName.substring(0, ends));
            if (ends != 0)
                sb.append("_");

            // now append the SHA-1 value in hex
            for (int i = 0; i < sha.length; i++) {
                sb.append(Integer.toHexString((sha[i] >> 4) & 0xf));
                sb.append(Integer.toHexString((sha[i] >> 0) & 0xf));
            }

            // now append the last bits of the filename
            if (ends != 0)
                sb.append("_");
            sb.append(fileName.substring(fileName.length() - ends));

            // Now get our filename which should not
            // exceed maxLength.
            fileName = sb.toString();

            // if it still does, shorten it best as we can and continue.
            if (fileName.length() > maxLength) {
                // When maxLength is tiny the hash alone can exceed it; truncating to at least 16
                // characters keeps some of the digest so names still differ.
                if (maxLength < 16)
                    maxLength = 16;
                fileName = fileName.substring(0, maxLength);
            }
        }
        path = new StringBuffer().append(jarTempDir.getPath()).append(File.separator).append(fileName).toString();
        return new File(path);
    }

    private static void ensureDirectories(File rootFile, File file) {
        if (file == null)
            return;

        // Recursion to the top ancestor first so parents are made before children under rootFile.
        ensureDirectories(rootFile, file.getParentFile());

        // see if it exists, if not, make it
        File f =
                new File(new StringBuffer().append(rootFile.getPath()).append(File.separator).append(file.getPath()).toString());
        if (!f.exists()) {
            f.mkdir();
        }
    }

    public static File makeTempFile(String directory, String root,
                                    String fileName) {
        // remove chars not allow on windows
        fileName = replace(fileName, ":", "_");
        // make into unix-style
        fileName = replace(fileName, "\\", "/");
        // A doubled separator (a UNC-style share such as \\host\share, after the
        // backslash-to-slash step above) becomes "$root/" so the path can be recreated as an
        // ordinary relative directory under the temp root.
        fileName = replace(fileName, "//", "$root/");
        File f = new File(fileName);

        // now recreate directories as need
        File rootFile = makeTempFile(directory, root);

        // see if path would exceed windows limits.
        int overLength = f.getPath().length() + rootFile.getPath().length() + 1 - Util.MAX_PATH;
        if (overLength > 0) {
            // too long, so now make a hash value root
            rootFile = makeTempFile(directory, root, Util.MAX_DIRECTORY_ELEMENT - overLength);
        }

        if (!rootFile.exists()) {
            rootFile.mkdir();
        }

        // make directories down to the parent path of f
        ensureDirectories(rootFile, f.getParentFile());

        // return new root with old path appended to it.
        return new File(new StringBuffer().append(rootFile.getPath()).append(File.separator).append(fileName).toString());
    }

    public static String detab(String str, int tabSize) {
        int index;
        while ((index = str.indexOf('\t')) != -1) {
            // replace at tab with proper number of blanks
            str = new StringBuffer().append(str.substring(0, index)).append(blanks(tabSize
- (index % tabSize))).append(str.substring(index + 1)).toString();
        }
        return str;
    }

    public static int countChars(String line, char c) {
        int count = 0;
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    public static String intern(String txt) {
        if (txt == null) {
            return txt;
        }
        // see if already in table.
        String value = (String) internTable.get(txt);
        // The first stored instance of equal text is returned, so later equal strings share it;
        // entries are never removed.
        if (value != null) {
            return value;
        }

        // not found, so put in table
        internTable.put(txt, txt);
        return txt;
    }

    /**
     * Works the same as File.getCanonicalFile() but caches the results by
     * path and by parent directory.
     */
    public static File getCanonicalFile (File f) {
        String path = f.getPath();
        // Cached by the path string as given, so the same file reached through different spellings
        // is resolved once per spelling.
        File canonicalFile = (File) canonicalFileCache.get(path);
        if (canonicalFile != null) {
            return canonicalFile;
        }
        String parent = f.getParent();
        String canonicalParent = null;
        if (parent != null) {
            canonicalParent = (String) canonicalParentCache.get(parent);
        }
        // A known parent skips file system access; the name is joined onto the cached canonical
        // parent.
        if (canonicalParent != null) {
            // use cache
            StringBuffer sb = new StringBuffer(canonicalParent);
            sb.append(File.separator);
            sb.append(f.getName());
            canonicalFile = new File(sb.toString());
        }
        else {
            try {
                canonicalFile = f.getCanonicalFile();
            }
            catch (IOException ioe) {
                // When the path cannot be resolved the file is returned as given and nothing is
                // cached.
                return f;
            }
            canonicalParent = canonicalFile.getParent();
            if (parent != null && canonicalParent != null) {
                canonicalParentCache.put(parent, canonicalFile.getParent());
            }
        }
        canonicalFileCache.put(path, canonicalFile);
        return canonicalFile;
    }

    public static boolean sameFile (String srcFile, String dstFile) {
        return sameFile(new File(srcFile), new File(dstFile));
    }

    public static boolean sameFile (File srcFile, File dstFile) {
        return getCanonicalFile(srcFile).equals(getCanonicalFile(dstFile));
    }

    public static void copyFile(String srcName, String dstName)
            throws IOException
    {
        copyFile(new File(srcName), new File(dstName));
    }

    public static void copyFile(File srcFile, File dstFile) throws IOException
    {
        // Copying a file onto itself returns at once; otherwise the temp-file step below would
        // delete the source before renaming.
        if (sameFile (srcFile,dstFile)) {
            return;
        }
        FileInputStream src = new FileInputStream(srcFile);
        try {
            copyFile(src,dstFile);
            // copy the file last-modified time
            dstFile.setLastModified(srcFile.lastModified());
        }
        finally {
            if (src != null) {
                try {
                    src.close();
                }
                catch (IOException ioe) {
                }
            }
         }
    }

    public static void copyFile(InputStream src, File dstFile)
            throws IOException
    {
        // if destination exists and cannot be written,
        // then fail. Then copy file to a temp file
        // and unlink original file and rename temp file
        // to final file. The original file is deleted and the
        // temp file renamed at the end, only if the copy completed.
        if (dstFile.exists() && !dstFile.canWrite()) {
            throw new IOException ("cannot overwrite read-only file");
        }

        // use temp filename in same directory
        File tmpFile = new File(
                new StringBuffer().append(dstFile.getParent()).append(File.separator).append(
                        "__ide_copyfile__.tmp").toString());
        if (tmpFile.exists()) {
            // something went wrong last time
            tmpFile.delete();
        }
        FileOutputStream dst = null;
        boolean copied = false;
        try {
            dst = new FileOutputStream (tmpFile);
            copyFile(src,dst);
            copied = true;
        }
        finally {
            if (dst != null) {
                try {
                    dst.close();
                }
                catch (IOException ioe) {
                }
            }

            if (copied) {
                // both files now exist so unlink the original, in
                // which case rename now copied will succeed unless for
                // some reason Java can't remove the original
                if (dstFile.exists()) {
                    dstFile.delete();
                }

                // The rename result is not checked; if it fails the destination is gone and the data
                // stays in the temp file.
                tmpFile.renameTo(dstFile);
            }
        }
    }

    public static void copyFile(InputStream src, OutputStream dst)
            throws IOException
    {
        // 128 KB buffer; the streams are neither flushed nor closed here.
        byte[] buffer = new byte[128*1024];
        int got;
        while ((got = src.read(buffer)) != -1) {
            dst.write(buffer,0,got);
        }
    }

    public static void escapeChar(char ch, StringBuffer sb) {
        switch (ch) {
        case '\b' : sb.append("\\b"); break;
        case '\f' : sb.append("\\f"); break;
        case '\n' : sb.append("\\n"); break;
        case '\r' : sb.append("\\r"); break;
        case '\t' : sb.append("\\t"); break;
        default:
            if (Character.isISOControl(ch)) {
                sb.append("\\u");
                sb.append(rawHex(ch,4));
            }
            else {
                sb.append(ch);
            }
        break;
        }
    }

    public static void stringSort(Vector v, boolean uniq) {
        Object[] array = v.toArray();
        stringSort(array);
        v.removeAllElements();
        for (int i = 0; i<array.length; i++) {
            v.addElement(array[i]);
        }
        if (uniq) {
            // Equal neighbours are removed without advancing i, so a run of duplicates shrinks to
            // one; only adjacent equal strings are removed, since the sort is case-insensitive
            // while this test is case-sensitive.
            for (int i = 0; i<v.size()-1; ) {
                if (v.elementAt(i).toString().compareTo(v.elementAt(i+1).toString()) == 0) {
                    v.removeElementAt(i);
                }
                else {
                    i++;
                }
            }
        }
    }

    public static void vectorSort(Vector v, Comparator compare) {
        Object[] array = v.toArray();
        Arrays.sort(array, compare);
        v.removeAllElements();
        for (int i = 0; i < array.length; i++) {
            v.addElement(array[i]);
        }
    }

    public static class IgnoreCaseComparator implements Comparator {
        public int compare (Object o1, Object o2) {
            // Identical references compare equal, so two nulls pass; one null makes toString
            // throw.
            if (o1 == o2) {
                return 0;
            }
            return o1.toString().compareToIgnoreCase(o2.toString());
        }
    }

    public static void stringSort(Vector v) {
        stringSort(v, false);
    }

    public static void stringSort(Object[] array) {
        Arrays.sort(array, new IgnoreCaseComparator());
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
        }
    }

    public static Vector hashtableToVector(Hashtable h) {
        // get all the keys
        Vector vKeys = new Vector(h.size());
        for (Enumeration e = h.keys(); e.hasMoreElements(); ) {
            vKeys.addElement(e.nextElement());
        }

        // Keys are sorted case-insensitively so the flattened key/value list has a stable order.
        stringSort(vKeys, false);

        // put all the rest of the strings in the vector
        Vector v = new Vector(vKeys.size() * 2);
        for (int i = 0; i < vKeys.size(); i++) {
            Object key = vKeys.elementAt(i);
            v.addElement(key);
            v.addElement(h.get(key));
        }

        return v;
    }

    public static Hashtable vectorToHashtable(Vector v) {
        Hashtable h = new Hashtable(v.size() / 2 + 1);
        // Reads pairs: even index is the key, the next is its value; an odd trailing key maps to
        // "". Duplicate keys keep the last value.
        for (int i = 0; i < v.size(); i += 2) {
            Object key = v.elementAt(i);
            if (i + 1 >= v.size()) {
                // couldn't find matching value so use ""
                h.put(key, "");
            }
            else {
                h.put(key, v.elementAt(i + 1));
            }
        }

        return h;
    }

    public static Vector stringToVector(String str) {
        return stringToVector(str, ";");
    }

    public static Vector stringToVector(String str, String sep) {
        Vector v = new Vector();
        if (str == null)
            return v;
        // StringTokenizer drops empty tokens, so "a;;b" yields two elements and the empty
        // positions are lost.
        StringTokenizer t = new StringTokenizer(str, sep);
        while (t.hasMoreTokens()) {
            v.addElement(t.nextToken());
        }
        return v;
    }

    public static byte[] SHA1(String password) {
        return SHA1(password.getBytes());
    }

    public static byte[] SHA1(byte[] password) {
        try {
            // Initialize the message digest using SHA1 algorithm
            MessageDigest md = MessageDigest.getInstance("SHA");
            // create digest of password
            md.update(password);
            // return to caller
            return md.digest();
        }
        catch (NoSuchAlgorithmException nsae) {
            return null;
        }
    }

    public static void errorExit() {
        System.exit(1);
    }

    public static void normalExit() {
        System.exit(0);
    }

    public static int runCommand(String cmd) {
        return runCommand(cmd, new Vector());
    }

    public static int runCommand(String cmd, File cwd) {
        return runCommand(cmd, new Vector(), cwd);
    }

    public static int runCommand(String cmd, Vector output) {
        return runCommand(cmd, output, null);
    }

    public static int runCommand(String cmd, Vector output, File cwd) {
        try {
            // Any failure to start or run the command makes the result -1.
            Process p = Runtime.getRuntime().exec(cmd, null, cwd);
            return waitForExternalCommand(p, output, null);
        }
        catch (Throwable e) {
        }

        return -1;
    }

    private static class StreamPumpThread extends Thread {
        class StreamToken {

        }

        private StreamToken counterToken = new StreamToken();

        InputStream stream;

        boolean finished;

        Vector outputVector;

        LineSink lineSink;

        StreamPumpThread(InputStream in, Vector output, LineSink msg) {
            stream = in;
            finished = false;
            outputVector = output;
            lineSink = msg;
        }

        public void run() {
            try {
                // Registered with ObjectCounter while running and removed in finally, so live pump
                // threads can be counted.
                ObjectCounter.add(counterToken);

                // The whole read loop holds this thread's monitor; awaitFinished blocks on the
                // same monitor until it is released, and finished is set before notify.
                synchronized (this) {
                    BufferedReader rdr = new BufferedReader(
                                                            new InputStreamReader(
                                                                                  stream));

                    try {
                        for (;;) {
                            String line = rdr.readLine();
                            if (line == null) {
                                break;
                            }
                            if (outputVector != null) {
                                outputVector.addElement(line);
                            }
                            else {
                                // With a null output vector every line goes to lineSink, which
                                // must then be non-null; stdout and stderr lines interleave in one
                                // target.
                                lineSink.addLine(line);
                            }
                        }
                    }
                    catch (Throwable t) {
                        // stream pump, so just exit
                    }
                    finished = true;
                    notify();
                }
            }
            finally {
                ObjectCounter.remove(counterToken);
            }
        }

        synchronized void awaitFinished() {
            // Checked under the lock so a pump that already finished and notified is not waited on
            // forever.
            if (finished) {
                return;
            }

            try {
                wait();
            }
            catch (InterruptedException x) {
            }
        }
    }

    public static int waitForExternalCommand(Process runningProcess, Vector output, LineSink msg) {
        if (runningProcess == null) {
            return -1;
        }

        StreamPumpThread stdOut = new StreamPumpThread(runningProcess.getInputStream(), output, msg);

        StreamPumpThread stdErr = new StreamPumpThread(runningProcess.getErrorStream(), output, msg);

        // Both streams are drained on their own threads so the process cannot block on a full
        // stdout or stderr pipe.
        stdOut.start();
        stdErr.start();

        // wait until these streams are exhuasted
        stdOut.awaitFinished();
        stdErr.awaitFinished();

        // Streams are closed once the process ends, but the exit code can lag, so exitValue is
        // polled every 100 ms.
        while (runningProcess != null) {
            try {
                int rc = runningProcess.exitValue();
                return rc;
            }
            catch (IllegalThreadStateException itse) {
            }
            sleep(100);
        }

        return -1;
    }

    /**
     * Returns a <code>JButton</code> from the data in the <code>name</code>
     * formal resource.
     */
    public static JButton makeButton(String name) {
        String text = Resources.get(new StringBuffer().append("Button").append(name).toString());
        JButton button = new JButton(Util.stripMnemonic(text));
        button.setMnemonic(getMnemonic(text));
        return button;
    }

    /**
     * Utility to produce a relative file name from an absolute path
     * 
     * @param rpath
     *            the (partial) path which is to be resolved
     * @param abase
     *            the absolute path on which to resolve
     * @return a resolved relative path
     */
    public static String deResolve(String rpath, String abase) {
        // reduce anything to platform-specific file separators
        String rpath_ = new File(rpath).getPath().toString();

        // now, begin resolving on trailing path segments

        int nls = abase.lastIndexOf(File.separatorChar);
        int nld = abase.length() - 1; // 0-origin

        // Walks the separators of abase from the right, trying each trailing segment of abase as a
        // prefix of rpath.
        for (; (nls > 0 && nls < nld); nls =
                abase.substring(0, nls).lastIndexOf(File.separatorChar)) {

            // nls is the index of the previous file separator
            String lastseg = abase.substring(nls + 1);

            int idx;
            // idx is the offset of the final segment, if found
            if ((idx =
                    rpath_.indexOf(new StringBuffer().append(
                                                             lastseg).append(
                                                                             File.separatorChar).toString())) == 0) {
                // rpath starts with this segment of abase, so it is stripped along with its
                // separator.
                return rpath_.substring(lastseg.length() + 1);
            }
            else if (idx < 0 || rpath_.charAt(idx - 1) != File.separatorChar) {
                break;
            }
        }

        return rpath_;
    }

    /**
     * Utility to determine if a file holds exactly the given bytes
     * 
     * @param f
     *            <code>File</code> to be tested
     * @param data
     *            Array of bytes to test the <code>File</code> against
     * @return true if the contents of <code>f</code> equal <code>data</code>
     */
    public static boolean isFileIdentical(File f, byte[] data) {
        try {
            if (!f.exists())
                return false;
            int len = data.length;
            // The length is compared first, so files of another size are rejected without being
            // read.
            if (len != (int) f.length())
                return false;
            byte[] oldBytes = new byte[len];
            InputStream in = new FileInputStream(f);
            try {
                int start = 0;
                while (start < len) {
                    // read returns -1 at end of file; a file that shrinks after the length check
                    // makes start go backwards and this loop never ends.
                    start += in.read(oldBytes, start, len - start);
                }
            }
            finally {
                in.close();
            }

            int i = 0;
            while (i < len) {
                if (data[i] != oldBytes[i])
                    break;
                i++;
            }
            if (i != len) {
                return false;
            }
        }
        catch (IOException ex) {
            return false;
        }

        return true;        
    }

    public static StringBuffer escapeXML(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '\'': sb.append("&apos;"); break;
            case '"': sb.append("&quot;"); break;
            default:
                // Characters above 127 become numeric references such as "&#233;".
                if (c > 127) {
                    sb.append("&#");
                    sb.append((int) c);
                    sb.append(';');
                } else {
                    sb.append(c);
                }
            }
        }
        return sb;
    }

    public static boolean nullSafeEquals(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }


    public static interface LineSink {

        public abstract void addLine(String s);
    }

}
