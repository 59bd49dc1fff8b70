package net.rim.codegen.nodes;

import net.rim.runtime.MessageLookup;
import net.rim.runtime.RuntimeHelper;

/**
 * Exceptions thrown from the parser to signal parsing errors. The exception contains
 * information about the error (a message and position within parsed source) which can be
 * signaled to the programmer.
 */
public class ParserException extends Error
{
    /**
     * the error message.
     */
    private String source;

    // Line and character number to display when reporting this exception

    /**
     * the line number.
     */
    private int lineNumber;

    /**
     * the line.
     */
    private String line;

    /**
     * the column where the error occurs.
     */
    private int column;

    /**
     * whether an evaluation occurs.
     */
    private boolean inEval;

    /**
     * Constructs a parser exception with an error message and no parameters.
     * 
     * @param msg
     *            the error message.
     */
    ParserException(String msg)
    {
        // The parameters are null, so formatTwo leaves any %1 or %2 in msg as literal text.
        this(msg, null);
    }

    /**
     * Constructs a parser exception with an error message and one parameter.
     * 
     * @param msg
     *            the error message.
     * @param param
     *            the first parameter of error message.
     */
    ParserException(String msg, String param)
    {
        this(msg, param, null);
    }

    /**
     * Constructs a parser exception with an error message and two parameters.
     * 
     * @param msg
     *            the error message.
     * @param param1
     *            the first parameter of error message.
     * @param param2
     *            the second parameter of error message.
     */
    ParserException(String msg, String param1, String param2)
    {
        // -1 marks "no position yet". toString and getLineNumber rely on this until setPosition is
        // called.
        this.source = RuntimeHelper.formatTwo(msg, param1, param2);
        this.lineNumber = -1;
    }

    /**
     * Returns the error message information, including the line and column number of text
     * that generated the error.
     * 
     * @return the string form of this exception.
     */
    public String toString()
    {
        // With no position set, only the formatted message is shown.
        if (lineNumber == -1)
            return source;

        String result;
        // Eval errors use message 8, with the text as %1. Other errors use message 17, with the
        // line number as %1 and the text as %2.
        if (inEval)
            result = RuntimeHelper.formatOne(MessageLookup.lookupMessage(8), source);
        else
            result = RuntimeHelper.formatTwo(MessageLookup.lookupMessage(17), Integer.toString(lineNumber),
                    source);

        // The source line follows on its own line. The caret line is not included here.
        return result + '\n' + getLine() + '\n';
    }

    /**
     * Sets the position value for this parser exception.
     * 
     * @param inEval
     *            whether the eval method is called when this error occurs.
     * @param line
     *            the line where the error occurs.
     * @param lineNumber
     *            the number of the line where the error occurs.
     * @param col
     *            the column where the error occurs.
     */
    void setPosition(boolean inEval, String line, int lineNumber, int col)
    {
        this.inEval = inEval;
        this.lineNumber = lineNumber;
        column = col;
        this.line = line;
    }

    /**
     * Returns error message specified to this parser exception instance.
     * 
     * @return the error message of this parser exception.
     */
    public String getMessage()
    {
        return source;
    }

    /**
     * Returns the line number from the text that generated this exception; -1 is
     * returned if no position has been set.
     * 
     * @return the line number.
     */
    public int getLineNumber()
    {
        return lineNumber;
    }

    /**
     * Returns the line associated with an exception.
     * 
     * @return the line.
     */
    public String getLine()
    {
        return line;
    }

    /**
     * Returns a line displaying a caret.
     * 
     * @return the line.
     */
    public String getCaretLine()
    {
        // Builds column spaces followed by "^". For example, column 3 gives "   ^", and column 0
        // gives "^".
        StringBuffer sc = new StringBuffer();
        for (int i = 0; i < column; i++)
        {
            sc.append(" ");
        }
        sc.append("^");
        return sc.toString();
    }
}
