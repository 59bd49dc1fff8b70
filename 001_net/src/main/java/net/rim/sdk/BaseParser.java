package net.rim.sdk;

import java.io.Reader;
import java.util.Vector;

/**
 * The base level parser class. This class provides a
 * base level parser implementation that can be subclassed for
 * specific parsing needs.
 */
public abstract class BaseParser {
    //~ Static fields/initializers *********************************************

    /**
     * Empty level
     * */
    public static final int MODE_NONE = 0;

    /**
     * Level 1
     * */
    public static final int MODE_ONE = 1;

    /**
     * Level 2
     * */
    public static final int MODE_TWO = 2;

    /**
     * Level 3
     * */
    public static final int MODE_THREE = 3;

    /**
     * Level 5
     * */
    public static final int MODE_FIVE = 5;

    /**
     * Debug
     * */
    public static boolean debugEnabled = false;

    /**
     * debugLevel
     * */
    public static int debugLevel = MODE_FIVE;

    //~ Instance fields ********************************************************

    private Reader reader; // source file reader
    private String                  path;
    private String                  name;
    protected int                   lineNumber = 1;
    private Vector                      fileList;

    //~ Constructors ***********************************************************

    protected BaseParser(Reader reader, String path, String name) {
        // With no file list, addFile does nothing.
        this(reader, path, name, null);
    }

    protected BaseParser(Reader reader, String path, String name, Vector fileList) {
        this.reader = reader;
        this.path = path;
        this.name = name;
        this.fileList = fileList;
    }

    //~ Methods ****************************************************************

    /**
     * Add a file name to the list, if there is one.
     * @param name the file name
     */
    public void addFile(String name) {
        if (fileList == null)
            return;
        fileList.add(name);
    }


    /**
     * Fail with a parse error at the current line.
     *
     * @param code the error code
     * @exception ParseError always
     */
    protected void fail(int code) throws ParseError {
        throw new ParseError(path, name, lineNumber, code, null);
    }

    protected void failWithMessage(String msg) throws ParseError
    {
        // Messages passed this way use a fixed code of -2147483646 in place of a caller's code.
        throw new ParseError(path, name, lineNumber, -2147483646, msg);
    }

    /**
     * Get the name of this parser.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Get the source files's path
     *
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @return Returns the reader.
     */
    protected Reader getReader() {
        return reader;
    }

    /**
     * Add a message to the log.
     *
     * @param level the message level of this message
     * @param msg the message
     */
    protected void log(int level, String msg) {
        // Logging prints only when debugEnabled is true, and then only messages whose level is at
        // most debugLevel.
        if (!debugEnabled) {
            return;
        }

        if (level <= debugLevel) {
            System.out.println(msg);
        }
    }

    /**
     * Log a debug mesage.
     *
     * @param msg the message
     */
    protected void debug(String msg) {
        if (!debugEnabled) {
            return;
        }

        System.out.println(msg);
    }

    /**
     * Add a debug token.
     *
     * @param msg the message
     */
    protected void token(String msg) {
        if (!debugEnabled) {
            return;
        }

        // Tokens print only at debugLevel MODE_FIVE or above, which is the default.
        if (debugLevel >= MODE_FIVE) {
            System.out.print("tok="); //$NON-NLS-1$
            System.out.println(msg);
        }
    }
}
