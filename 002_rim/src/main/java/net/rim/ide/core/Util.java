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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;

public class Util {
    private static final int       MAX_LINE_LENGTH = 132;
    public static final int        MB              = 0;
    public static final int        KB              = 1;
    public static final int        BYTES           = 2;

    static int                     versionMajor    = 0;
    static int                     versionMinor    = 0;

    public static final String     defExtension            = ".def";
    public static final String     alxExtension            = ".alx";
    public static final String     codeExtension           = ".cod";
    public static final String     cExtension              = ".c";
    public static final String     cPlusPlusExtension      = ".cpp";
    public static final String     hExtension              = ".h";
    public static final String     hPlusPlusExtension      = ".hpp";
    public static final String     wtsExtension            = ".wts";
    public static final String     cslExtension            = ".csl";
    public static final String     csoExtension            = ".cso";
    public static final String     csvExtension            = ".csv";
    public static final String     debugExtension          = ".debug";
    public static final String     dmpExtension            = ".dmp";
    public static final String     dllExtension            = ".dll";
    public static final String     exportExtension         = ".export.xml";
    public static final String     gifExtension            = ".gif";
    public static final String     htmlExtension           = ".html";
    public static final String     jarExtension            = ".jar";
    public static final String     jadExtension            = ".jad";
    public static final String     javaExtension           = ".java";
    public static final String     jsExtension             = ".js";
    public static final String     projectExtension        = ".jdp";
    public static final String     workspaceExtension      = ".jdw";
    public static final String     jpgExtension            = ".jpg";
    public static final String     keyExtension            = ".key";
    public static final String     lstExtension            = ".lst";
    public static final String     pngExtension            = ".png";
    public static final String     rapcExtension           = ".rapc";
    public static final String     languageResourceExtension = ".rrc";
    public static final String     languageHeaderExtension = ".rrh";
    public static final String     keyMapResourceExtension = ".rcmap";
    public static final String     keyMapHeaderExtension   = ".rhmap";
    public static final String     txtExtension            = ".txt";
    public static final String     xmlExtension            = ".xml";
    public static final String     manifestExtension       = ".manifest.xml";

    public static final String[]   xmlExtensions  = { xmlExtension, ".xsd", ".htm",
                                                      htmlExtension, ".xhtml", ".svg", ".wml", ".theme"
    };

    public static final String[]   siblingFileExtensions = { lstExtension, debugExtension };

    public static final String[]   outputFileExtensions  = { codeExtension, jarExtension, lstExtension,
                                                             debugExtension, cslExtension, csoExtension, wtsExtension };

    public static final String deployableFileExtensions[] = { codeExtension, jarExtension, lstExtension,
                                                              debugExtension, cslExtension, csoExtension, wtsExtension };

    public static final String deployableFileExtensionsRIM[] = { codeExtension, debugExtension, cslExtension,
                                                                 csoExtension };


    public static final String eraseableFileExtensions[] = { codeExtension, lstExtension,
                                                             debugExtension, cslExtension, csoExtension, wtsExtension };

    public static final String[]   imageExtensions = { pngExtension, gifExtension, jpgExtension };

    // ////////////////////////////////////////////////////////////
    // Environment Variables
    private static Properties   envVars = new Properties();
    private static Vector       envStack = new Vector();
    //
    // pre-made blank padding strings
    // entry N is N blanks long
    //
    private static String[]        blankCache = new String[10];

    private static boolean         eclipseStyle;

    public static final int        MAX_DIRECTORY_ELEMENT = 128;
    public static final int        MAX_PATH              = 254;

    static {
        blankCache[0] = "";
        for (int i = 1; i < blankCache.length; i++)
            blankCache[i] = fill(i, ' ');
    }

    private Util() {
    }

    public static String[] stringVectorToArray(Vector v) {
        String sa[] = new String[v.size()];
        return (String[])v.toArray(sa);
    }

    public static String hashtableToString(Hashtable h) {
        return vectorToString(hashtableToVector(h));
    }

    public static String vectorToString(Vector v) {
        return joinVector(v, false);
    }

    public static String vectorToQuotedStrings(Vector v) {
        return joinVector(v, true);
    }

    public static String copyIndent(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ')
                sb.append(' ');
            else if (c == '\t')
                sb.append("    ");
            else
                break;
        }
        return sb.toString();
    }

    public static void printQuotedFile(PrintStream out, File f, File makefile, String prefix) {
        out.print("\"");
        if (prefix != null) {
            out.print(prefix);
            out.print(File.separator);
        }
        out.print(Util.makeRelative(f, makefile));
        out.print("\"");
    }

    public static void printFile(PrintStream out, File f, File makefile) {
        out.print(quoteFile(makeRelative(f, makefile)));
    }

    public static void printFileInMacro(PrintStream out, File f, File makefile) {
        out.print("    ");
        Util.printFile(out, f, makefile);
        out.println(" \\");
    }

    public static String quoteFile(String fileName, boolean force) {
        int fnlen = fileName.length();
        if (fnlen > 1 && fileName.charAt(0) == '"' && fileName.charAt(fnlen - 1) == '"')
            return fileName;
        if (!force && replaceEnvVars(fileName).indexOf(' ') == -1)
            return fileName;
        return '"' + fileName + '"';
    }

    public static String quoteFile(String fileName) {
        return quoteFile(fileName, false);
    }

    public static String removeQuotes(String fileName) {
        if (fileName.startsWith("\"") && fileName.endsWith("\"") && fileName.length() > 2)
            return fileName.substring(1, fileName.length() - 1);
        return fileName;
    }

    public static String doubleDollar(String id) {
        for (int index = id.indexOf('$'); index != -1; index = id.indexOf('$', index + 2)) {
            if (index + 1 != id.length() && id.charAt(index + 1) == '(')
                continue;
            id = id.substring(0, index) + "$" + id.substring(index, id.length());
        }
        return id;
    }

    public static String arrayToString(String[] s) {
        if (s == null || s.length == 0)
            return "";
        if (s.length == 1)
            return s[0];
        StringBuffer sb = new StringBuffer(s[0]);
        for (int i = 1; i < s.length; i++) {
            sb.append(';');
            sb.append(s[i]);
        }
        return sb.toString();
    }

    private static String joinVector(Vector v, boolean quote) {
        if (v == null)
            return null;
        if (v.size() == 0)
            return "";
        String nextStr;
        String str = v.elementAt(0).toString();
        if (quote)
            str = quoteFile(str);
        if (v.size() == 1)
            return str;
        StringBuffer sb = new StringBuffer(str);
        for (int i = 1; i < v.size(); i++) {
            nextStr = v.elementAt(i).toString();
            if (quote)
                nextStr = quoteFile(nextStr);
            sb.append(';');
            sb.append(nextStr);
        }
        return sb.toString();
    }

    public static Hashtable stringToHashtable(String str) {
        return vectorToHashtable(stringToVector(str));
    }

    public static Object breakString(Object str) {
        if (str == null)
            return str;
        if (!(str instanceof String))
            return str;
        Vector v = new Vector();
        StringTokenizer t = new StringTokenizer(str.toString(), "\n");
        String token;
        while (t.hasMoreTokens()) {
            for (token = t.nextToken(); token.length() > MAX_LINE_LENGTH; token = token.substring(MAX_LINE_LENGTH))
                v.addElement(token.substring(0, MAX_LINE_LENGTH));
            if (token.length() != 0)
                v.addElement(token);
        }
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
        //
        // Except for exponent signs and decimal points
        // between digits, all other characters are word delimiters
        //
        switch (ch) {
        case '+':
        case '-':
            if (at <= 0)
                return true;
            switch (str.charAt(at - 1)) {
            case 'E':
            case 'e':
                return false;
            default:
                return true;
            }
        case '.':
            if (at <= 0 || !Character.isDigit(str.charAt(at - 1)) ||
                at + 1 >= str.length() ||
                !Character.isDigit(str.charAt(at + 1)))
                break;
            return false;
        default:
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
        if (str == null)
            return null;
        if (index >= str.length())
            return null;
        int start, end;
        for (start = index; start >= 0 && !isWordDelim(str, start); start--)
            ;
        start++;
        for (end = index; end < str.length() && !isWordDelim(str, end); end++)
            ;
        if (end <= start)
            return null;
        return new WordRange(start, end);
    }

    public static String wordAt(String str, int index) {
        WordRange range = wordRange(str, index);
        if (range == null)
            return null;
        else
            return str.substring(range.start, range.end);
    }

    public static int wordEnd(String str, int index) {
        WordRange range = wordRange(str, index);
        if (range == null)
            return -1;
        else
            return range.end;
    }

    public static int wordStart(String str, int index) {
        WordRange range = wordRange(str, index);
        if (range == null)
            return -1;
        else
            return range.start;
    }


    // /////////////////////////////////////
    // Routines for Manipulating Messages
    // /////////////////////////////////////
    public static String replaceEnvVars(String str) {
    	return replaceEnvVars(str, true);
    }

    public static String replaceEnvVars(String str, boolean leaveDollarIfVarNotFound) {
        int from = 0;
        while (true) {
            int start = str.indexOf("$(", from);
            if (start == -1)
                return str;
            int end = str.indexOf(")", start);
            if (end == -1)
                return str;
            String var = str.substring(start + 2, end);
            from = end;
            String prop = Util.getEnvVar(var);
            if (prop == null)
                prop = System.getProperty(var);
            if (prop == null) {
                if (leaveDollarIfVarNotFound) {
                    continue;
                }
                str = replace(str, "$(" + var + ")", "");
                from = start;
                continue;
            }
            File f = new File(prop);
            if (f.exists()) {
                f = Util.getCanonicalFile(f);
                str = replace(str, "$(" + var + ")", f.getPath());
            } else
                str = replace(str, "$(" + var + ")", prop);
            from = start;
        }
    }

    public static String subst(String str, Object word) {
        return replace(str, "%1", word);
    }

    public static String subst(String str, Object word1, Object word2) {
        return subst(replace(str, "%2", word2), word1);
    }

    public static String subst(String str, Object word1, Object word2, Object word3) {
        return subst(replace(str, "%3", word3), word1, word2);
    }

    public static String subst(String str, Object word1, Object word2, Object word3, Object word4) {
        return subst(replace(str, "%4", word4), word1, word2, word3);
    }

    public static String subst(String str, Object word1, Object word2, Object word3, Object word4, Object word5) {
        return subst(replace(str, "%5", word5), word1, word2, word3, word4);
    }


    // ////////////////////////////////////////////////////////////
    // Making and restoring backups
    private static File getBackupFile(File file) {
        return new File(file.getParent() +
                        File.separator + '~' + file.getName() + '~');
    }

    public static boolean hasBackup(File file) {
        return getBackupFile(file).exists();
    }

	public static boolean copyDir(File srcDir, File dstDir) throws IOException {
		if (!dstDir.exists()) {
			dstDir.mkdir();
		}
		File[] files = srcDir.listFiles();
		if (files == null) {
			return false;
		}
		for (int i = 0; i < files.length; i++) {
			if (!files[i].isDirectory()) {
				copyFile(files[i].getPath(), dstDir + File.separator + files[i].getName());
			}
		}
		return true;
	}

    public static void createBackup(File file) {
        try {
            copyFile(file, getBackupFile(file));
        } catch (IOException ioe) {
            ; // silently fail
        }
    }

    public static void restoreFromBackup(File file) {
        try {
            copyFile(getBackupFile(file), file);
            eraseBackup(file);
        } catch (IOException ioe) {
            ; // silently fail
        }
    }

    public static void eraseBackup(File file) {
        File f = getBackupFile(file);
        if (f.exists())
            f.delete();
    }


    // ////////////////////////////////////////
    // BUBBLE SORT
    public static int[] indexSort(Vector v) {
        if (v.size() <= 1)
            return new int[v.size()];
        int index[] = new int[v.size()];
        for (int i = 0; i < index.length; i++)
            index[i] = i;
        boolean change;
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
        } while (change);
        return index;
    }

    public static Vector sortByIndex(int[] index, Vector v) {
        Vector w = new Vector();
        for (int i = 0; i < v.size(); i++)
            w.addElement(v.elementAt(index[i]));
        return w;
    }

    public static String formatK(int i) {
        if (i > 1024) {
            int numK = i / 1024;
            int point = i % 1024 * 10 / 1024;
            return numK + "." + point + "K";
        } else {
            return "" + i;
        }
    }

    public static int convertToBytes( String txt ){
        if( txt == null || txt.trim().length() == 0 ) return -1;

        txt = txt.toLowerCase();

        // check for m or k
        int unitIndex;


        // MB case
        if ((unitIndex = txt.indexOf("m")) != -1) {
            txt = txt.substring(0, unitIndex);
            return Util.convertToBytes( txt, Util.MB );
        }

        //KB case
        if ((unitIndex = txt.indexOf("k")) != -1) {
            txt = txt.substring(0, unitIndex);
            return Util.convertToBytes( txt, Util.KB );
        }

        // byte case
        if ((unitIndex = txt.indexOf("b")) != -1) {
            txt = txt.substring(0, unitIndex);
        }
        return Util.convertToBytes( txt, Util.BYTES );
    }


    public static int convertToBytes( String txt, int unit ){
        int dec = txt.indexOf( "." );
        int value = -1;

        try{
            if( dec == -1 ){
                try{
                    value = Integer.parseInt( txt );
                } catch( NumberFormatException nfe ){
                    nfe.printStackTrace();
                    return -1;
                }

                switch( unit ){
                    case MB:
                        value = value * 1024 * 1024;
                        break;
                    case KB:
                        value *= 1024;
                        break;
                }
            } else {
                float f = Float.parseFloat( txt );
                switch( unit ){
                    case MB:
                        value = Math.round( f * 1024f * 1024f );
                        break;
                    case KB:
                        value = Math.round( f * 1024f );
                        break;
                    case BYTES:
                        value = Math.round( f );
                        break;
                }
            }
        } catch( Throwable t ) {
        }
        return value;
    }

    public static String formatPercent(int i, int of) {
        if (i == 0 || of == 0)
            return "0";
        return "" + ((i * 100) / of);
    }

    public static String makePrintable(String str) {
        char ca[] = str.toCharArray();
        for (int i = 0; i < ca.length; i++) {
            char c = ca[i];
            if (c < ' ' || c > 0x80)
                if (Character.isWhitespace(c))
                    ca[i] = ' ';
                else
                    ca[i] = '.';
        }
        return new String(ca);
    }

    public static int parseHex(String str) throws NumberFormatException {
        if (str.startsWith("0x"))
            str = str.substring(2);
        return Integer.parseInt(str, 16);
    }

    public static boolean isJDKVersion(int major, int minor) {
        if (versionMajor == 0) {
            StringTokenizer t = new StringTokenizer(System.getProperty("java.version").toString(), ".", false);
            versionMajor = Integer.parseInt(t.nextToken().replaceAll("\\D.*", ""));
            versionMinor = t.hasMoreTokens() ? Integer.parseInt(t.nextToken().replaceAll("\\D.*", "")) : 0;
        }
        if (versionMajor > major)
            return true;
        if (versionMajor < major)
            return false;
        return versionMinor >= minor;
    }

    public static String wildCard(String all) {
        if (all == null || all.length() == 0)
            return "*";
        StringBuffer wild = new StringBuffer();
        StringTokenizer tok = new StringTokenizer(all, ";");
        String separator = "";
        while (tok.hasMoreTokens()) {
            wild.append(separator);
            String ext = tok.nextToken();
            if (ext.charAt(0) == '.')
                wild.append("*" + ext);
            else
                wild.append("*." + ext);
            separator = ";";
        }
        return wild.toString();
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // Environment Variables
    public static void initEnvVars() {
        Vector v = new Vector();
        runCommand("cmd /c set", v);
        for (int i = 0; i < v.size(); i++) {
            String s = (String)v.elementAt(i);
            int eq = s.indexOf("=");
            if (eq == -1)
                continue;
            String name = s.substring(0, eq);
            String value = s.substring(eq + 1);
            setEnvVar(name, value);
        }
    }


    public static void addSystemPropertiesToEnvVars(){
    	Properties pArray[] = new Properties[]{System.getProperties()};
    	for(int i = 0; i < pArray.length; i++){
	    	Properties systemProperties = pArray[i];
	    	Enumeration enu = systemProperties.propertyNames();
	    	while(enu.hasMoreElements()){
	    		String key = (String)enu.nextElement();
	    		if(key==null) {
                    continue;
	    		}
	    		setEnvVar(key, System.getProperty(key));
	    	}
    	}
    }


    public static void setEnvVar(String var, String value) {
        envVars.setProperty(var.toUpperCase(), value);
    }

    public static String getEnvVar(String key) {
        return envVars.getProperty(key.toUpperCase());
    }

    public static Vector getEnvVars() {
        Vector v = new Vector();
        Enumeration e = envVars.keys();
        while (e.hasMoreElements()) {
            v.add(e.nextElement());
        }
        return v;
    }

    public static void clearEnvVar(String key) {
        envVars.remove(key.toUpperCase());
    }

    public static Properties cloneEnvVars() {
        return (Properties)envVars.clone();
    }

    public static void pushEnvVars() {
        envStack.addElement(envVars.clone());
    }

    public static void popEnvVars() {
        int index = envStack.size() - 1;
        envVars = (Properties)envStack.elementAt(index);
        envStack.removeElementAt(index);
    }

    public static String[] propertiesToArray(Properties props) {
        String[] array = new String[props.size()];
        Enumeration e = props.propertyNames();
        int i = 0;
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            String value = props.getProperty(key);
            array[i] = key + "=" + value;
            i++;
        }
        return array;
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // File operations
    public static boolean isXmlExtension(String name) {
        for (int i = 0; i < xmlExtensions.length; i++)
            if (name.endsWith(xmlExtensions[i]))
                return true;
        return false;
    }

    public static String makeRelative(File f, File owner, String prefix) {
        // don't adjust env vars
        if (f.getPath().startsWith("$("))
            return f.getPath();
        String to = owner.getParent();
        if (!to.endsWith(File.separator))
            to = to + File.separator;
        String name = f.getPath();
        if (!name.startsWith(to)) {
            String commonPrefix = to;
            while (!name.startsWith(commonPrefix))
                commonPrefix = commonPrefix.substring(0, commonPrefix.length() - 1);
            if (commonPrefix.length() == 0) {
                if (prefix != null)
                    return prefix + name;
                return name;
            }
            int index = commonPrefix.lastIndexOf(File.separator) + 1;
            name = name.substring(index);
            to = to.substring(index);
            index = -1;
            while (true) {
                index = to.indexOf(File.separator, index + 1);
                if (index == -1)
                    break;
                StringBuffer sb = new StringBuffer("..");
                sb.append(File.separator);
                sb.append(name);
                name = sb.toString();
            }
        } else
            name = name.substring(to.length());
        if (prefix != null)
            return prefix + name;
        return name;
    }

    public static String makeRelative(File f, File owner) {
        return makeRelative(f, owner, null);
    }

    public static String makeRelative(String fileName, File owner, String prefix) {
        return makeRelative(new File(fileName), owner, prefix);
    }

    public static String makeRelative(String fileName, File owner) {
        return makeRelative(new File(fileName), owner, null);
    }

    public static boolean isAbsolute(String name) {
        // check for drive name
        if (name.length() < 2)
            return false;
        if (name.charAt(1) == ':')
            return true;
        // check separator character
        char ch = name.charAt(0);
        if (ch == '/')
            return true;
        if (ch == '\\')
            return true;
        return false;
    }

    public static String makeAbsolute(String name, File other) {
        if (name.startsWith("$("))
            return name;
        if (!isAbsolute(name))
            name = other.getParent() + File.separator + name;
        return Util.getCanonicalFile(new File(name)).getPath();
    }

    public static Vector makeRelativeVector(Vector v, File owner, String prefix) {
        Vector newV = new Vector();
        for (int i = 0; i < v.size(); i++)
            newV.addElement(makeRelative((String)v.elementAt(i), owner, prefix));
        return newV;
    }

    public static Vector makeRelativeVector(Vector v, File owner) {
        return makeRelativeVector(v, owner, null);
    }

    public static Vector makeAbsoluteVector(Vector v, File owner) {
        Vector newV = new Vector();
        for (int i = 0; i < v.size(); i++)
            newV.addElement(makeAbsolute((String)v.elementAt(i), owner));
        return newV;
    }

    public static boolean stringVectorsDiffer(Vector v1, Vector v2) {
        if ((v1 == null) != (v2 == null))
            return true;
        if (v1 == null)
            return false;
        if (v1.size() != v2.size())
            return true;
        for (int i = 0; i < v1.size(); i++)
            if (v1.elementAt(i).toString().compareTo(v2.elementAt(i).toString()) != 0)
                return true;
        return false;
    }

    public static String makeSiblingExtension(String s) {
        return "-" + s;
    }

    public static boolean isJavaFile(File f) {
        if (f == null)
            return false;
        String name = f.getPath();
        return name.endsWith(javaExtension);
    }


    public static Vector parseStrings(String s) {
        Vector v = new Vector();
        int length = s.length();
        for (int i = 0; i < length;) {
            // skip spaces
            while (i < length && s.charAt(i) == ' ')
                i++;
            if (i == length)
                break;
            int start = i;
            int end = i;
            if (s.charAt(i) == '"') {
                end++;
                while (end < length) {
                    if (s.charAt(end) == '"') {
                        end++;
                        break;
                    }
                    end++;
                }
                v.addElement(s.substring(start + 1, end - 1));
            } else {
                boolean inQuote = false;
                while (end < length) {
                    if (s.charAt(end) == '"') {
                        inQuote = !inQuote;
                    } else if (s.charAt(end) == ' ' && !inQuote)
                        break;
                    end++;
                }
                v.addElement(s.substring(start, end));
            }
            i = end;
        }
        return v;
    }

    public static void appendQuoted(StringBuffer sb, Object o) {
        String s = o.toString();
        boolean inQuote = false;
        boolean hasSpace = false;
        for (int index = 0; index < s.length(); index++) {
            if (s.charAt(index) == '"')
                inQuote = !inQuote;
            else if (s.charAt(index) == ' ' && !inQuote) {
                hasSpace = true;
                break;
            }
        }
        if (sb.length() != 0)
            sb.append(' ');
        if (hasSpace)
            sb.append('"');
        sb.append(s);
        if (hasSpace)
            sb.append('"');
    }

    public static String calculateHomePath(String jarName) {
        String homePath = System.getProperty("java.class.path");
        if (homePath == null)
            homePath = ".";

        // if classpath has ; separator, use ; tokenizer
        if (homePath.indexOf(";") != -1) {
            StringTokenizer t = new StringTokenizer(homePath, ";");
          tokens: do {
              if (!t.hasMoreTokens())
                  break;
                String tok = t.nextToken();
                if (tok.indexOf(jarName) != -1 &&
                    tok.indexOf(jarExtension) != -1) {
                    homePath = tok;
                    break tokens;
                }
            } while (true);
        }

        return Util.getCanonicalFile(new File(homePath)).getParent();
    }

    public static boolean hasUnmatchedQuote(String expr) {
        int single = 0;
        int duble = 0;
        for (int i = 0; i < expr.length(); i++) {
            switch (expr.charAt(i)) {
            case '\\':
                i++;
                break;
            case '\'':
                single++;
                break;
            case '"':
                duble++;
                break;
            }
        }
        return (single & 1) != 0 || (duble & 1) != 0;
    }

    public static Vector getSiblingList(String fileName, String path, String extension) {
        Vector v = new Vector();
        String sibling = "";
        int i = 0;
        while (true) {
            StringBuffer sb = new StringBuffer(path);
            sb.append(File.separator);
            sb.append(fileName);
            sb.append(sibling);
            sb.append(extension);
            File f = new File(sb.toString());
            if (!f.exists())
                break;
            v.add(f);
            i++;
            sibling = Util.makeSiblingExtension(Integer.toString(i));
        }
        return v;
    }

    public static void addVector(Vector v, Vector other) {
        for (int i = 0; i < other.size(); i++)
            v.addElement(other.elementAt(i));
    }

    // ////////////////////////////////////////////////////////////
    // Convenience doers
    public static void throwError(String res, Object word1, Object word2, Object word3, Object word4) throws IDEError {
        throw new IDEError(Util.subst(Resources.get(res), word1, word2, word3, word4));
    }

    public static void throwError(String res, Object word1, Object word2, Object word3) throws IDEError {
        throw new IDEError(Util.subst(Resources.get(res), word1, word2, word3));
    }

    public static void throwError(String res, Object word1, Object word2) throws IDEError {
        throw new IDEError(Util.subst(Resources.get(res), word1, word2));
    }

    public static void throwError(String res, Object word) throws IDEError {
        throw new IDEError(Util.subst(Resources.get(res), word));
    }

    public static void throwError(String res) throws IDEError {
        throw new IDEError(Resources.get(res));
    }

    public static Vector fileToStringVector(Vector v, File owner) {
        Vector newV = new Vector();
        for (int i = 0; i < v.size(); i++)
            newV.addElement(makeRelative(((File)v.elementAt(i)).getPath(), owner));
        return newV;
    }

    public static Vector stringToFileVector(Vector v, File owner) {
        Vector newV = new Vector();
        for (int i = 0; i < v.size(); i++)
            newV.addElement(new File(makeAbsolute(v.elementAt(i).toString(), owner)));
        return newV;
    }

    public static String parseRRHFile(String rrhPath, Hashtable ht) {
        BufferedReader rdr = null;
        try {
            boolean inMultiLineComment = false;
            boolean inPackage = false;
            String pakkage = null;
            rdr = new BufferedReader(new InputStreamReader(new FileInputStream(rrhPath)));
            while (true) {
                String line;
                StringTokenizer tok;
                String id = "";
                line = rdr.readLine();
                if (line == null)
                    break;
                line = line.trim();
                tok = new StringTokenizer(line,"/*#;= \t\n\r\f", true );
                while( tok.hasMoreTokens() ){
                    String s = tok.nextToken().trim();
                    if(s.length() == 0)
                        continue;
                    boolean hasNext = tok.hasMoreTokens();
                    if(inMultiLineComment){
                        if(s.equals("*") && hasNext){
                            s = tok.nextToken().trim();
                            if(s.equals("/"))
                                inMultiLineComment = false;
                        }
                        // do nothing in comment
                        continue;
                    }

                    if(s.equals("/") && hasNext){
                        s = tok.nextToken().trim();
                        if(s.equals("/"))
                            break;
                        continue;
                    }
                    if(s.equals("#") && hasNext && id != null) {
                        inPackage = false;
                        tok.nextToken();
                        continue;
                    }

                    if(s.equals("=") && hasNext && id != null) {
                        inPackage = false;
                        ht.put(id, tok.nextToken());
                        continue;
                    }

                    if(s.equals(";")) {
                        inPackage = false;
                        continue;
                    }

                    if(s.equals("package") && hasNext) {
                        inPackage = true;
                        continue;
                    }

                    if(inPackage) {
                        pakkage = s;
                        inPackage = false;
                        continue;
                    }

                    id = s;
                }
            }
            return pakkage;
        } catch (Throwable t) {
            return null;
        } finally {
            if (rdr != null)
                try {
                    rdr.close();
                } catch (IOException ioe) {
                    ;
                }
        }
    }

    public static char getMnemonic(String name) {
        int amp = name.indexOf('&');
        if (amp == -1)
            return '\u0000';       // no mnemonic
        return name.charAt(amp + 1);
    }

    public static String stripMnemonic(String name) {
        return removeChar(name, '&');
    }

    private static String removeChar(String name, char ch) {
        int amp = name.indexOf(ch);
        if (amp == -1)
            return name;
        return name.substring(0, amp) + name.substring(amp + 1);
    }


    public static String fill(int n, char c) {
        char[] ca = new char[n];
        java.util.Arrays.fill(ca, c);
        return new String(ca);
    }

    public static String blanks(int n) {
        if (n < blankCache.length - 1)
            return blankCache[n];
        return fill(n, ' ');
    }

    private static final String hexDigits = "0123456789ABCDEF";

    public static String rawHex(long l, int digits) {
        StringBuffer sb = new StringBuffer(digits);
        while (--digits >= 0) {
            sb.insert(0, hexDigits.charAt((int)(l & 0xF)));
            l >>= 4;
        }
        return sb.toString();
    }

    public static String hex(long l, int digits) {
        return "0x" + rawHex(l, digits);
    }

    public static String hex(int i) {
        return hex(i, 8);
    }

    public static void setEclipseStyle(boolean es){
        eclipseStyle = es;
    }

    public static String hexRef(int i) {
        if (i == 0)
            return "null";
        if(eclipseStyle){
            return "id=" + Long.toString(i & ~0L, 10);
        }
        return '@' + rawHex(i, 8);
    }

    public static String replace(String str, Object oldObj, Object newObj) {
        if (str == null)
            return str;
        if (oldObj == null)
            return str;
        if (newObj == null)
            return str;
        String oldStr = oldObj.toString();
        String newStr = newObj == null ? "" : newObj.toString();

        int fromIndex = 0;
        while (true) {
            int oldIndex = str.indexOf(oldStr, fromIndex);
            if (oldIndex == -1)
                return str;
            str = str.substring(0, oldIndex) +
                  newStr +
                  str.substring(oldIndex + oldStr.length());
            fromIndex = oldIndex + newStr.length();
        }
    }


    public static String makeTempFileName(String path) {
        path = Util.replace( path, "\\", "_" );
        path = Util.replace( path, "/", "_" );
        path = Util.replace( path, ":", "-drive" );

        if( path.toLowerCase().endsWith(Util.jarExtension)){
            path = path.substring( 0, path.length() - Util.jarExtension.length() ) + "-jar";
        }
        return path;
    }

    public static File makeTempFile(String directory, String path) {
        return Util.makeTempFile(directory, path, 128);
    }

    public static File makeTempFile(String directory, String path, int maxLength) {
        File jarTempDir = new File(directory);
        if (!jarTempDir.exists()) {
            jarTempDir.mkdir();
        }

        String fileName = makeTempFileName(path);

        if (fileName.length() > maxLength) {
            StringBuffer sb = new StringBuffer();
            byte[] sha = SHA1(fileName);
            int ends = (maxLength - sha.length * 2 - 2) / 2;
            if (ends < 0) {
                ends = 0;
            }
            sb.append(fileName.substring(0, ends));
            if (ends != 0) {
                sb.append("_");
            }
            for (int i = 0; i < sha.length; i++) {
                sb.append(Integer.toHexString((sha[i] >> 4) & 0x0F));
                sb.append(Integer.toHexString((sha[i] >> 0) & 0x0F));
            }
            if (ends != 0) {
                sb.append("_");
            }
            sb.append(fileName.substring(fileName.length() - ends));

            fileName = sb.toString();

            if (fileName.length() > maxLength) {
                if (maxLength < 16) {
                    maxLength = 16;
                }
                fileName = fileName.substring(0, maxLength);
            }
        }
        path = jarTempDir.getPath() + File.separator + fileName;
        return new File(path);
    }


   private static void createParentDirs(File rootFile, File file) {
      if (file == null) {
          return;
      }
      createParentDirs( rootFile, file.getParentFile());
      File f = new File(rootFile.getPath() + File.separator + file.getPath());
      if (!f.exists()) {
        f.mkdir();
    }
   }

    public static File makeTempFile(String directory, String root, String fileName) {
        fileName = Util.replace(fileName, ":", "_");
        fileName = Util.replace(fileName, "\\", "/");
        fileName = Util.replace(fileName, "//", "$root/");

        File f = new File(fileName);
        File rootFile = makeTempFile(directory, root);

        int overLength = f.getPath().length() + rootFile.getPath().length() + 1 - 254;

        if (overLength > 0) {
            rootFile = makeTempFile(directory, root, 128 - overLength);
        }

        if (!rootFile.exists()) {
            rootFile.mkdir();
        }

        createParentDirs(rootFile, f.getParentFile());

        return new File(rootFile.getPath() + File.separator + fileName);
    }

    public static String detab(String str, int tabSize) {
        while (true) {
            int index = str.indexOf('\t');
            if (index == -1)
                break;
            str = str.substring(0, index) +
                  blanks(tabSize - (index % tabSize)) +
                  str.substring(index + 1);
        }
        return str;
    }

    public static int countChars(String line, char c) {
        int count = 0;
        for (int i = 0; i < line.length(); i++)
            if (line.charAt(i) == c)
                count++;
        return count;
    }

    private static Hashtable internTable = new Hashtable();
    public static String intern(String txt) {
        if (txt == null)
            return txt;
        String value = (String)internTable.get(txt);
        if (value != null)
            return value;
        internTable.put(txt, txt);
        return txt;
    }

    private static Hashtable canonicalParents = new Hashtable();
    private static Hashtable canonicalFiles = new Hashtable();
    //
    // Like intern(), getCanonicalFile caches its results.  The
    // canonical form of each parent directory is cached as well,
    // so files in an already seen directory are resolved without
    // asking the file system again.
    //
    public static File getCanonicalFile(File f) {
        String path = f.getPath();
        File canonicalFile = (File)canonicalFiles.get(path);
        if (canonicalFile != null)
            return canonicalFile;

        String parent = f.getParent();
        String canonicalParent = null;
        if (parent != null)
            canonicalParent = (String)canonicalParents.get(parent);

        if (canonicalParent != null) {
            StringBuffer sb = new StringBuffer(canonicalParent);
            sb.append(File.separator);
            sb.append(f.getName());
            canonicalFile = new File(sb.toString());
        } else {
            try {
                canonicalFile = f.getCanonicalFile();
            } catch (IOException ioe) {
                return f;
            }
            canonicalParent = canonicalFile.getParent();
            if (parent != null && canonicalParent != null)
                canonicalParents.put(parent, canonicalFile.getParent());
        }
        canonicalFiles.put(path, canonicalFile);
        return canonicalFile;
    }

    public static boolean sameFile(String srcFile, String dstFile) {
        return sameFile(new File(srcFile), new File(dstFile));
    }

    public static boolean sameFile(File srcFile, File dstFile) {
        return Util.getCanonicalFile(srcFile).equals(Util.getCanonicalFile(dstFile));
    }

    public static void copyFile(String srcName, String dstName) throws IOException {
        copyFile(new File(srcName), new File(dstName));
    }

    public static void copyFile(File srcFile, File dstFile) throws IOException {
        if (sameFile(srcFile, dstFile))
            return;
        FileInputStream src = new FileInputStream(srcFile);
        try {
            copyFile(src, dstFile);
            dstFile.setLastModified(srcFile.lastModified());
        } finally {
            if (src != null)
                try {
                    src.close();
                } catch (IOException ioe) {
                    ;
                }
        }
    }

    public static void copyFile(InputStream src, File dstFile) throws IOException {
        if (dstFile.exists() && !dstFile.canWrite())
            throw new IOException("cannot overwrite read-only file");

        File tmpFile = new File(dstFile.getParent() + File.separator + "__ide_copyfile__.tmp");

        if (tmpFile.exists())
            tmpFile.delete();

        FileOutputStream dst = null;
        boolean copied = false;
        try {
            dst = new FileOutputStream(tmpFile);
            copyFile(src, dst);
            copied = true;
        } finally {
            if (dst != null)
                try {
                    dst.close();
                } catch (IOException ioe) {
                    ;
                }
            if (!copied) {
                tmpFile.delete();
            } else {
                if (dstFile.exists())
                    dstFile.delete();

                tmpFile.renameTo(dstFile);
            }
        }
    }

    public static void copyFile(InputStream src, OutputStream dst) throws IOException {
        byte buffer[] = new byte[128 * 1024];
        while (true) {
            int got = src.read(buffer);
            if (got == -1)
                break;
            dst.write(buffer, 0, got);
        }
    }

    public static void escapeChar(char ch, StringBuffer sb) {
        switch (ch) {
        case '\b':
            sb.append("\\b");
            break;
        case '\t':
            sb.append("\\t");
            break;
        case '\n':
            sb.append("\\n");
            break;
        case '\f':
            sb.append("\\f");
            break;
        case '\r':
            sb.append("\\r");
            break;
        default:
            if (Character.isISOControl(ch)) {
                sb.append("\\u");
                sb.append(rawHex(ch, 4));
            } else
                sb.append(ch);
            break;
        }
    }

    public static class StringCompare implements java.util.Comparator {
        public int compare(Object o1, Object o2) {
            if (o1 == o2)
                return 0;
            return o1.toString().compareToIgnoreCase(o2.toString());
        }
    }

    public static void stringSort(Vector v, boolean uniq) {
        Object[] array = v.toArray();
        stringSort(array);
        v.removeAllElements();
        for (int i = 0; i < array.length; i++)
            v.addElement(array[i]);

        if (uniq)
            for (int i = 0; i < v.size() - 1;) {
                if (v.elementAt(i).toString().compareTo(v.elementAt(i + 1).toString()) == 0)
                    v.removeElementAt(i);
                else
                    i++;
            }
    }

    public static void vectorSort(Vector v, java.util.Comparator compare) {
        Object[] array = v.toArray();
        java.util.Arrays.sort(array, compare);
        v.removeAllElements();
        for (int i = 0; i < array.length; i++)
            v.addElement(array[i]);
    }

    public static void stringSort(Vector v) {
        stringSort(v, false);
    }

    public static void stringSort(Object[] array) {
        java.util.Arrays.sort(array, new Util.StringCompare());
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    public static Vector hashtableToVector(Hashtable h) {
        Vector vKeys = new Vector(h.size());
        Enumeration e = h.keys();
        while (e.hasMoreElements()) {
            vKeys.addElement(e.nextElement());
        }
        stringSort(vKeys, false);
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
        for (int i = 0; i < v.size(); i += 2) {
            Object key = v.elementAt(i);
            if (i + 1 >= v.size())
                h.put(key, "");
            else
                h.put(key, v.elementAt(i + 1));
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
        StringTokenizer t = new StringTokenizer(str, sep);
        while (t.hasMoreTokens())
            v.addElement(t.nextToken());
        return v;
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // Creating an SHA-1 digest
    public static byte[] SHA1(String password) {
        return SHA1(password.getBytes());
    }

    public static byte[] SHA1(byte[] password) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA");
            md.update(password);
            return md.digest();
        } catch (java.security.NoSuchAlgorithmException nsae) {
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
            return waitForExternalCommand(Runtime.getRuntime().exec(cmd, null, cwd), output, null);
        } catch (Throwable e) {
            return -1;
        }
    }

    public static int runCommand(String[] cmdArray, Vector output, File cwd) {
        try {
            return waitForExternalCommand(Runtime.getRuntime().exec(cmdArray, null, cwd), output, null);
        } catch (Throwable e) {
            return -1;
        }
    }

    public interface OutputMessage {
        public void addLine(String line);
    }

    public static int waitForExternalCommand(Process runningProcess, Vector output, OutputMessage msg) {
        if (runningProcess == null)
            return -1;
        StreamReader stdOut = new StreamReader(runningProcess.getInputStream(), output, msg);
        StreamReader stdErr = new StreamReader(runningProcess.getErrorStream(), output, msg);
        stdOut.start();
        stdErr.start();
        stdOut.waitFor();
        stdErr.waitFor();
        //
        // Poll until the process has exited
        //
        while (runningProcess != null)
            try {
                int rc = runningProcess.exitValue();
                return rc;
            } catch (IllegalThreadStateException itse) {
                sleep(100);
            }
        return -1;
    }


    public static JButton makeButton(String name) {
        String text = Resources.get("Button" + name);
        JButton button = new JButton(Util.stripMnemonic(text));
        button.setMnemonic(Util.getMnemonic(text));
        return button;
    }

    private static class StreamReader extends Thread {
        class Running { };
        private Running running = new Running();

        InputStream _in;
        boolean _done;
        Vector _output;
        OutputMessage _msg;

        StreamReader(InputStream in, Vector output, OutputMessage msg) {
            _in = in;
            _done = false;
            _output = output;
            _msg = msg;
        }

        public void run() {
            try{
                ObjectCounter.add( running );
                synchronized (this) {
                    BufferedReader rdr = new BufferedReader(new InputStreamReader(_in));
                    String line;
                    try {
                        while (true) {
                            line = rdr.readLine();
                            if (line == null)
                                break;
                            if (_output != null)
                                _output.addElement(line);
                            else
                                _msg.addLine(line);
                        }
                    } catch (Throwable t) {
                    }
                    _done = true;
                    notify();
                }
            }finally{
                ObjectCounter.remove( running );
            }
        }

        synchronized void waitFor() {
            if (_done)
                return;
            try {
                wait();
            } catch (InterruptedException x) {
            }
        }
    }

    public static String deResolve(String rpath, String abase)
    {
        String rpath_ = new File(rpath).getPath().toString();
        int     nls, nld;
        for(nls = abase.lastIndexOf(File.separatorChar), nld = abase.length()-1;
            nls > 0 && nls < nld;
            nls = abase.substring(0, nls).lastIndexOf(File.separatorChar) )
            {
                String lastseg = abase.substring(nls+1);
                int    idx = rpath_.indexOf(lastseg + File.separatorChar);
                if(idx == 0) {
                    return rpath_.substring(lastseg.length()+1);
                }
                if (idx < 0 || rpath_.charAt(idx-1) != File.separatorChar) break;
            }
        return rpath_;
    }

    /**
     *  check if the file is identical to a byte array
     */
    public static boolean isFileIdentical(File f, byte[] data){
        try {
            // if the file doesn't exist, return right away
            if(!f.exists())
                return false;
            int len = data.length;
            if(len != (int)f.length())
                return false;
            byte oldBytes[] = new byte[len];
            InputStream in = new FileInputStream(f);
            try {
                for(int start = 0; start < len;)
                    start += in.read(oldBytes, start, len - start);
            } finally {
                in.close();
            }
            int i = 0;
            for(; i < len && data[i] == oldBytes[i]; i++)
                ;
            if(i != len)
                return false;
            return true;
        } catch (IOException ex){
            return false;
        }
    }

    public static StringBuffer escapeXML(String s){
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < s.length();i++){
            char c = s.charAt(i);
            switch(c){
                case '&':
                    sb.append( "&amp;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    if(c > 127){
                        sb.append("&#");
                        sb.append((int)c);
                        sb.append(';');
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb;
    }

    public static boolean nullSafeEquals(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    /**
     * The text of the buffer without leading and trailing white space.
     */
    public static String trim(StringBuffer sb) {
        return sb.toString().trim();
    }
}
