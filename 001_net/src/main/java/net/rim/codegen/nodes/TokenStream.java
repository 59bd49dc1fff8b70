package net.rim.codegen.nodes;

import java.io.ByteArrayOutputStream;

import net.rim.interpreter.CompiledScript;
import net.rim.interpreter.XMLObject;
import net.rim.runtime.MessageLookup;

/**
 * The scanner. It reads the source one token ahead of the parser (peek), hands tokens over with
 * next, and records each token it hands over in the compact token stream that is kept with the
 * compiled script (the source of toSource and of the lines in stack traces). A recorded token is
 * its code byte, followed for literals and identifiers by a two-byte index into the script's
 * constant tables.
 */
public class TokenStream implements Grammar
{
    private CompilerEnvironment env;
    private String source;
    private int length;

    // Scanner position
    private int pos;
    private int line = 1;
    private int lineStart;

    // The look-ahead token, if scanned
    private boolean haveAhead;
    private int aheadToken;
    private boolean aheadNewline;
    private int aheadLine;
    private int aheadStart;
    private int aheadLineStart;
    private int aheadEnd;
    private Object aheadValue;
    private String aheadText;

    // The token last handed over
    private int currentToken;
    private Object currentValue;
    private String currentText;
    private String flags;

    private ByteArrayOutputStream recorded = new ByteArrayOutputStream();
    private int tokenCount;
    private int lastTokenStart;

    // State saved by markStatementStart
    private Object[] mark;

    TokenStream(CompilerEnvironment env, String source)
    {
        this.env = env;
        this.source = source;
        this.length = source.length();
    }

    /*
     * The parser's interface
     */

    int peek() throws ParserException
    {
        if (!haveAhead)
            scanAhead();
        return aheadToken;
    }

    int next() throws ParserException
    {
        peek();
        haveAhead = false;
        currentToken = aheadToken;
        currentValue = aheadValue;
        currentText = aheadText;
        record(currentToken, currentValue);
        if (env.dumpTokens())
            env.println("token " + currentToken + " " + describeToken(currentToken), 0);
        return currentToken;
    }

    /** Scans a regular expression literal whose opening '/' (or "/=") was just handed over. */
    int scan(boolean haveEquals) throws ParserException
    {
        StringBuffer body = new StringBuffer();
        if (haveEquals)
            body.append('=');
        boolean inClass = false;
        while (true)
        {
            if (pos >= length || isLineTerminator(source.charAt(pos)))
                throw new ParserException(MessageLookup.lookupMessage(27));
            char c = source.charAt(pos++);
            if (c == '\\')
            {
                if (pos >= length)
                    throw new ParserException(MessageLookup.lookupMessage(27));
                body.append(c).append(source.charAt(pos++));
                continue;
            }
            if (c == '[')
                inClass = true;
            else if (c == ']')
                inClass = false;
            else if (c == '/' && !inClass)
                break;
            body.append(c);
        }
        int start = pos;
        while (pos < length && Character.isJavaIdentifierPart(source.charAt(pos)))
            pos++;
        currentText = body.toString();
        flags = source.substring(start, pos);
        currentToken = REGEXP;
        recordRegExp(currentText, flags);
        return REGEXP;
    }

    /** The name of the identifier last handed over. */
    String getIdentifier()
    {
        return (String) currentValue;
    }

    /** The text of the last token: an identifier's name, or a number as its string form. */
    String getStringValue()
    {
        if (currentValue instanceof Double)
            return numberToString(((Double) currentValue).doubleValue());
        if (currentValue instanceof Integer)
            return currentValue.toString();
        return currentText;
    }

    /** The value of the string literal, or the body of the regular expression, last handed over. */
    String getText()
    {
        return currentText;
    }

    String getFlags()
    {
        return flags;
    }

    double getNumber()
    {
        return ((Double) currentValue).doubleValue();
    }

    /** The value of the integer literal last handed over. */
    int getIndex()
    {
        return ((Integer) currentValue).intValue();
    }

    /** Whether a line break stands before the look-ahead token. */
    boolean hasNewlineBefore() throws ParserException
    {
        peek();
        return aheadNewline;
    }

    /** The line of the look-ahead token. */
    int getLineNumber() throws ParserException
    {
        peek();
        return aheadLine;
    }

    /** The token stream position of the look-ahead token. */
    int getTokenIndex()
    {
        return recorded.size();
    }

    /** The token stream position of the last token handed over. */
    int getPosition()
    {
        return lastTokenStart;
    }

    /**
     * After an XML primary's first token (135, '<' or '@') in XML mode: reads the rest of it, whose
     * text getText then answers: an element literal or a list literal "<>...</>" whole (206), or
     * the name after '@' (207).
     */
    int peekSubtype() throws ParserException
    {
        int start = pos - 1;
        if (currentText.equals("@"))
        {
            if (source.startsWith("*", pos))
                pos++;
            else
                while (pos < length && Character.isJavaIdentifierPart(source.charAt(pos)))
                    pos++;
            currentText = source.substring(start + 1, pos);
            recordXml(207, currentText);
            return 207;
        }
        // Tags are counted to the end tag of the first one; a tag that ends in "/>" closes itself.
        int startLine = line;
        int startLineStart = lineStart;
        try
        {
            int depth = 0;
            do
            {
                if (source.startsWith("!--", pos))
                    skipPast("-->");
                else if (source.startsWith("![CDATA[", pos))
                    skipPast("]]>");
                else if (source.startsWith("?", pos))
                    skipPast("?>");
                else
                {
                    boolean endTag = source.startsWith("/", pos);
                    char quote = 0;
                    char last = 0;
                    for (char c = step(); c != '>' || quote != 0; c = step())
                    {
                        if (quote == 0 ? c == '"' || c == '\'' : c == quote)
                            quote = quote == 0 ? c : 0;
                        last = c;
                    }
                    depth += endTag ? -1 : (last == '/' ? 0 : 1);
                }
                if (depth > 0)
                    skipPast("<");
            }
            while (depth > 0);
            currentText = source.substring(start, pos);
            try
            {
                XMLObject.parse(XmlNode.content(currentText), "");
            }
            catch (Exception e)
            {
                throw new ParserException(MessageLookup.lookupMessage(29));
            }
            recordXml(206, currentText);
            return 206;
        }
        catch (ParserException e)
        {
            // An invalid literal is reported at its first line.
            pos = start;
            line = startLine;
            lineStart = startLineStart;
            throw e;
        }
    }

    /** Moves past the next text in the XML literal. */
    private void skipPast(String text) throws ParserException
    {
        while (!source.startsWith(text, pos))
            step();
        pos += text.length();
    }

    /** Moves past one character of an XML literal, counting lines; at the end the literal is invalid. */
    private char step() throws ParserException
    {
        if (pos >= length)
            throw new ParserException(MessageLookup.lookupMessage(29));
        char c = source.charAt(pos);
        if (isLineTerminator(c))
            newLine(c);
        else
            pos++;
        return c;
    }

    void markStatementStart() throws ParserException
    {
        peek();
        mark = new Object[] { new int[] { pos, line, lineStart, aheadToken, aheadLine, aheadStart,
                aheadLineStart, aheadEnd, recorded.size(), tokenCount, currentToken,
                aheadNewline ? 1 : 0, lastTokenStart }, aheadValue, aheadText, currentValue, currentText };
    }

    /** Goes back to the position saved by markStatementStart. */
    void unreadToken()
    {
        int[] m = (int[]) mark[0];
        pos = m[0];
        line = m[1];
        lineStart = m[2];
        aheadToken = m[3];
        aheadLine = m[4];
        aheadStart = m[5];
        aheadLineStart = m[6];
        aheadEnd = m[7];
        byte[] kept = recorded.toByteArray();
        recorded.reset();
        recorded.write(kept, 0, m[8]);
        tokenCount = m[9];
        currentToken = m[10];
        aheadNewline = m[11] != 0;
        lastTokenStart = m[12];
        aheadValue = mark[1];
        aheadText = (String) mark[2];
        currentValue = mark[3];
        currentText = (String) mark[4];
        haveAhead = true;
    }

    String describeExpected(int token)
    {
        return describeToken(token);
    }

    String describeToken(int token)
    {
        if (token == EOF)
            return "end of file";
        if (token >= 1 && token <= KEYWORDS.length)
            return KEYWORDS[token - 1];
        if (token >= FIRST_PUNCTUATOR && token < FIRST_PUNCTUATOR + PUNCTUATORS.length)
            return PUNCTUATORS[token - FIRST_PUNCTUATOR];
        switch (token)
        {
        case IDENTIFIER:
            return MessageLookup.lookupMessage(20);
        case INTEGER:
        case NUMBER:
            return MessageLookup.lookupMessage(21);
        case REGEXP:
            return MessageLookup.lookupMessage(22);
        default:
            return MessageLookup.lookupMessage(23);
        }
    }

    /** The source line of the look-ahead token, for error reports. */
    String getLineText()
    {
        int start = haveAhead ? aheadLineStart : lineStart;
        int end = start;
        while (end < length && !isLineTerminator(source.charAt(end)))
            end++;
        return source.substring(start, end);
    }

    int getColumn()
    {
        return haveAhead ? aheadStart - aheadLineStart : pos - lineStart;
    }

    byte[] getRecordedTokens()
    {
        return recorded.toByteArray();
    }

    /*
     * Scanning
     */

    private void scanAhead() throws ParserException
    {
        boolean newline = skipSpace();
        aheadNewline = newline;
        aheadLine = line;
        aheadStart = pos;
        aheadLineStart = lineStart;
        aheadValue = null;
        aheadText = null;
        haveAhead = true;
        if (pos >= length)
        {
            aheadToken = EOF;
            return;
        }
        char c = source.charAt(pos);
        if (Character.isJavaIdentifierStart(c))
        {
            int start = pos;
            while (pos < length && Character.isJavaIdentifierPart(source.charAt(pos)))
                pos++;
            String word = source.substring(start, pos).intern();
            for (int i = 0; i < KEYWORDS.length; i++)
            {
                if (KEYWORDS[i] == word)
                {
                    aheadToken = i + 1;
                    aheadText = word;
                    return;
                }
            }
            aheadToken = IDENTIFIER;
            aheadValue = word;
            aheadText = word;
            return;
        }
        if (digitValue(c) >= 0 && digitValue(c) < 10
                || c == '.' && pos + 1 < length && digitValue(source.charAt(pos + 1)) >= 0
                        && digitValue(source.charAt(pos + 1)) < 10)
        {
            scanNumber();
            return;
        }
        if (c == '"' || c == '\'')
        {
            scanString(c);
            return;
        }
        // The longest punctuator that matches
        int best = -1;
        int bestLength = 0;
        for (int i = 0; i < PUNCTUATORS.length; i++)
        {
            String p = PUNCTUATORS[i];
            if (p.length() > bestLength && source.startsWith(p, pos))
            {
                if (i >= 48 && !env.isProgramMode())
                    continue; // "..", "::" and "@" are XML syntax only
                best = i;
                bestLength = p.length();
            }
        }
        if (best < 0)
            throw new ParserException(MessageLookup.lookupMessage(26), String.valueOf(c));
        pos += bestLength;
        aheadToken = FIRST_PUNCTUATOR + best;
        aheadText = PUNCTUATORS[best];
        // An '@' where an operand starts (not after '.', a name, a literal or a closing bracket)
        // begins an attribute name: it is handed over as an XML primary, like '<' (see peekSubtype).
        if (aheadToken == 150 && currentToken != 116 && currentToken != 112 && currentToken != 123
                && currentToken < 200 && currentToken != 18 && (currentToken < 26 || currentToken > 28))
            aheadToken = 135;
    }

    /** Skips white space and comments; answers whether a line break was among them. */
    private boolean skipSpace() throws ParserException
    {
        boolean newline = false;
        while (pos < length)
        {
            char c = source.charAt(pos);
            if (isLineTerminator(c))
            {
                newLine(c);
                newline = true;
            }
            else if (isWhitespace(c) || c == 0)
                pos++;
            else if (c == '/' && pos + 1 < length && source.charAt(pos + 1) == '/')
            {
                while (pos < length && !isLineTerminator(source.charAt(pos)))
                    pos++;
            }
            else if (c == '/' && pos + 1 < length && source.charAt(pos + 1) == '*')
            {
                int end = source.indexOf("*/", pos + 2);
                if (end < 0)
                    throw new ParserException(MessageLookup.lookupMessage(24));
                while (pos < end + 2)
                {
                    char d = source.charAt(pos);
                    if (isLineTerminator(d))
                    {
                        newLine(d);
                        newline = true;
                    }
                    else
                        pos++;
                }
            }
            else
                break;
        }
        return newline;
    }

    private void newLine(char c)
    {
        pos++;
        if (c == '\r' && pos < length && source.charAt(pos) == '\n')
            pos++;
        line++;
        lineStart = pos;
    }

    private void scanNumber() throws ParserException
    {
        int start = pos;
        char c = source.charAt(pos);
        if (c == '0' && pos + 1 < length && (source.charAt(pos + 1) == 'x' || source.charAt(pos + 1) == 'X'))
        {
            pos += 2;
            int digits = pos;
            while (pos < length && digitValue(source.charAt(pos)) >= 0 && digitValue(source.charAt(pos)) < 16)
                pos++;
            if (pos == digits)
                throw new ParserException(MessageLookup.lookupMessage(10));
            setNumber(parseDigits(source, digits, pos, 16));
            return;
        }
        boolean integral = true;
        while (pos < length && isDecimal(source.charAt(pos)))
            pos++;
        if (pos < length && source.charAt(pos) == '.')
        {
            integral = false;
            pos++;
            while (pos < length && isDecimal(source.charAt(pos)))
                pos++;
        }
        if (pos < length && (source.charAt(pos) == 'e' || source.charAt(pos) == 'E'))
        {
            integral = false;
            pos++;
            if (pos < length && (source.charAt(pos) == '+' || source.charAt(pos) == '-'))
                pos++;
            int digits = pos;
            while (pos < length && isDecimal(source.charAt(pos)))
                pos++;
            if (pos == digits)
                throw new ParserException(MessageLookup.lookupMessage(7));
        }
        if (pos < length && Character.isJavaIdentifierStart(source.charAt(pos)))
            throw new ParserException(MessageLookup.lookupMessage(10));
        String text = source.substring(start, pos);
        if (integral && text.length() > 1 && text.charAt(0) == '0')
        {
            // A leading zero makes an octal literal when all its digits are octal.
            boolean octal = true;
            for (int i = 1; i < text.length(); i++)
                if (text.charAt(i) > '7')
                    octal = false;
            if (octal)
            {
                setNumber(parseDigits(text, 1, text.length(), 8));
                return;
            }
        }
        double d;
        try
        {
            d = Double.parseDouble(text);
        }
        catch (NumberFormatException e)
        {
            throw new ParserException(MessageLookup.lookupMessage(10));
        }
        setNumber(d);
    }

    private static boolean isDecimal(char c)
    {
        return c >= '0' && c <= '9';
    }

    private void setNumber(double d)
    {
        if (d == (int) d && !(d == 0 && 1 / d < 0))
        {
            aheadToken = INTEGER;
            aheadValue = new Integer((int) d);
        }
        else
        {
            aheadToken = NUMBER;
            aheadValue = new Double(d);
        }
        aheadText = source.substring(aheadStart, pos);
    }

    private void scanString(char quote) throws ParserException
    {
        pos++;
        StringBuffer b = new StringBuffer();
        while (true)
        {
            if (pos >= length || isLineTerminator(source.charAt(pos)))
                throw new ParserException(MessageLookup.lookupMessage(28));
            char c = source.charAt(pos++);
            if (c == quote)
                break;
            if (c != '\\')
            {
                b.append(c);
                continue;
            }
            if (pos >= length)
                throw new ParserException(MessageLookup.lookupMessage(28));
            c = source.charAt(pos++);
            switch (c)
            {
            case 'n': b.append('\n'); break;
            case 't': b.append('\t'); break;
            case 'r': b.append('\r'); break;
            case 'b': b.append('\b'); break;
            case 'f': b.append('\f'); break;
            case 'v': b.append('\u000B'); break;
            case 'x':
            case 'u':
            {
                int n = c == 'x' ? 2 : 4;
                if (pos + n > length)
                    throw new ParserException(MessageLookup.lookupMessage(28));
                double v = parseDigits(source, pos, pos + n, 16);
                if (v != v)
                    b.append(c); // not an escape: the letter stands for itself
                else
                {
                    b.append((char) v);
                    pos += n;
                }
                break;
            }
            case '\r':
            case '\n':
                // A backslash before a line break continues the string on the next line.
                pos--;
                newLine(c);
                break;
            default:
                if (c >= '0' && c <= '7')
                {
                    int v = c - '0';
                    for (int i = 0; i < 2 && pos < length && source.charAt(pos) >= '0' && source.charAt(pos) <= '7'; i++)
                        v = v * 8 + source.charAt(pos++) - '0';
                    b.append((char) v);
                }
                else
                    b.append(c);
            }
        }
        aheadToken = STRING;
        aheadText = b.toString();
    }

    /*
     * Recording
     */

    private void record(int token, Object value)
    {
        if (token == EOF)
            return;
        tokenCount++;
        lastTokenStart = recorded.size();
        recorded.write(token);
        switch (token)
        {
        case IDENTIFIER:
            writeIndex(env.nameIndex((String) value));
            break;
        case STRING:
            writeIndex(env.stringIndex(currentText));
            break;
        case INTEGER:
            writeIndex(env.integerIndex(((Integer) value).intValue()));
            break;
        case NUMBER:
            writeIndex(env.doubleIndex(((Double) value).doubleValue()));
            break;
        default:
            break;
        }
    }

    private void recordRegExp(String body, String regexpFlags)
    {
        // The '/' or "/=" already recorded is replaced by the whole literal.
        replaceLastRecorded(REGEXP);
        writeIndex(env.stringIndex(body));
        writeIndex(env.stringIndex(regexpFlags));
    }

    private void recordXml(int token, String text)
    {
        // The '<' or '@' already recorded is replaced by the whole literal.
        replaceLastRecorded(token);
        writeIndex(env.stringIndex(text));
    }

    /**
     * Drops the last recorded byte, the one-character token that opened a literal, and records
     * token in its place as the start of the last token.
     */
    private void replaceLastRecorded(int token)
    {
        byte[] kept = recorded.toByteArray();
        recorded.reset();
        recorded.write(kept, 0, kept.length - 1);
        lastTokenStart = recorded.size();
        recorded.write(token);
    }

    private void writeIndex(int index)
    {
        recorded.write(index >> 8);
        recorded.write(index);
    }

    /*
     * Static helpers
     */

    static boolean isLineTerminator(char c)
    {
        return c == '\n' || c == '\r' || c == '\u2028' || c == '\u2029';
    }

    public static boolean isWhitespace(char c)
    {
        switch (c)
        {
        case ' ':
        case '\t':
        case '\u000B':
        case '\f':
        case '\u00A0':
        case '\uFEFF':
            return true;
        default:
            return isLineTerminator(c) || Character.getType(c) == Character.SPACE_SEPARATOR;
        }
    }

    /** The value of c as a digit up to base 36, or -1. */
    public static int digitValue(char c)
    {
        if (c >= '0' && c <= '9')
            return c - '0';
        if (c >= 'a' && c <= 'z')
            return c - 'a' + 10;
        if (c >= 'A' && c <= 'Z')
            return c - 'A' + 10;
        return -1;
    }

    /** The value of the digits s[start, end) in the radix, or NaN if one is not a digit. */
    public static double parseDigits(String s, int start, int end, int radix)
    {
        double v = 0;
        for (int i = start; i < end; i++)
        {
            int d = digitValue(s.charAt(i));
            if (d < 0 || d >= radix)
                return Double.NaN;
            v = v * radix + d;
        }
        return v;
    }

    static String numberToString(double d)
    {
        if (d == (long) d && Math.abs(d) < 1e21)
            return Long.toString((long) d);
        return Double.toString(d);
    }

    /** The source text of a function, rebuilt from its recorded tokens. */
    public static String toSource(CompiledScript script)
    {
        if (!script.hasTokenStream())
            return MessageLookup.lookupMessage(19);
        return print(script, script.getTokenStart(), script.getTokenEnd(), false);
    }

    /** The source of the statement whose code starts at codeOffset, for a stack trace line. */
    public static String describe(CompiledScript script, int codeOffset)
    {
        if (!script.hasTokenStream())
            return "";
        for (int i = 0; i < script.getLineCount(); i++)
        {
            if (script.getLineOffset(i) == codeOffset)
                return print(script, script.getLineTokenOffset(i), Integer.MAX_VALUE, true);
        }
        return "";
    }

    private static String print(CompiledScript script, int from, int to, boolean oneStatement)
    {
        StringBuffer b = new StringBuffer();
        // A token that starts before the end is printed whole.
        int end = Math.min(to, script.getTokenStreamLength());
        int depth = 0;
        int i = from;
        while (i < end)
        {
            int token = script.getToken(i++);
            String text;
            switch (token)
            {
            case IDENTIFIER:
                text = script.getIdentifier(index(script, i));
                i += 2;
                break;
            case STRING:
                text = net.rim.runtime.RuntimeHelper.quote(script.getString(index(script, i)));
                i += 2;
                break;
            case INTEGER:
                text = Integer.toString(script.getInteger(index(script, i)));
                i += 2;
                break;
            case NUMBER:
                text = numberToString(script.getDouble(index(script, i)));
                i += 2;
                break;
            case REGEXP:
                text = "/" + script.getString(index(script, i)) + "/" + script.getString(index(script, i + 2));
                i += 4;
                break;
            case 206:
                text = script.getString(index(script, i));
                i += 2;
                break;
            case 207:
                text = "@" + script.getString(index(script, i));
                i += 2;
                break;
            default:
                if (token >= 1 && token <= KEYWORDS.length)
                    text = KEYWORDS[token - 1];
                else if (token >= FIRST_PUNCTUATOR && token < FIRST_PUNCTUATOR + PUNCTUATORS.length)
                    text = PUNCTUATORS[token - FIRST_PUNCTUATOR];
                else
                    text = "";
            }
            if (b.length() > 0 && b.charAt(b.length() - 1) != '\n')
                b.append(' ');
            b.append(text);
            if (token == 126)
                depth++;
            else if (token == 130)
                depth--;
            if (oneStatement && depth <= 0 && (token == 120 || token == 130 || token == 126))
                break;
            if (!oneStatement && (token == 120 || token == 126 || token == 130))
                b.append('\n');
        }
        return b.toString().trim();
    }

    private static int index(CompiledScript script, int i)
    {
        return (script.getToken(i) << 8) + script.getToken(i + 1);
    }
}
