package net.rim.ide;

import java.io.IOException;

/**
 * The Tokenizer class gets a sequence of tokens from an input java program.
 * It gets the incoming source from a CleanupReader.
 */
class Tokenizer implements Tokens
{
    private CleanupReader reader;
    private String tokenText;
    private int tokenType;

    /**
     * Token type is 101 plus the array index, so isDeclarationKeyword, isControlKeyword and
     * toModifierBit depend on this exact order.
     */
    private static final String[] KEYWORDS = {
            //order is important here: keyword i gets token type 101 + i
            "static", "abstract", "final", "native", "synchronized",
            "transient", "volatile", "public", "protected", "strictfp",
            "private", "extends", "implements", "throws", "import",
            "class", "interface", "package", "break", "case",
            "catch", "continue", "default", "do", "else",
            "finally", "for", "goto", "if", "instanceof",
            "return", "switch", "throw", "try", "while",
            "new"};

    Tokenizer(final CleanupReader r) {
        reader = r;
    }

    // Stream reading management

    private boolean pushedBack;
    /**
     * Holds at most one character; a second pushBack before reading overwrites the first.
     */
    private int pushedChar;

    // One char lookback
    private void pushBack(final int c) {
        pushedChar = c;
        pushedBack = true;
    }

    /**
     * Get the next token from the stream. The token is left in tokenType and tokenText.
     * It is also returned.
     */
    int nextToken() throws IOException {
        // Only space is skipped, so the reader is relied on to turn other whitespace into spaces.
        final StringBuffer result = new StringBuffer();
        for (; ; ) {
            int val;
            if (pushedBack) {
                val = pushedChar;
                pushedBack = false;
            }
            else {
                val = reader.read();
            }
            if (val == -1) {
                tokenType = -1; // end of input
                return tokenType;
            }
            char c = (char) val;

            if (c == ' ') // eat whitespace...
                continue;

            if (Character.isDigit(c)) {
                do {
                    result.append(c);
                    val = reader.read();
                    c = (char) val;
                } while (Character.isDigit(c));
                pushBack(val);
                tokenText = result.toString();
                tokenType = 1; // number
                break;
            }
            // The -1 check can never be true here because end of input returned above.
            if (val == -1 || !Character.isJavaIdentifierStart(c)) {
                result.append(c);
                tokenText = result.toString();

                switch (c) {
                    case '(':
                        tokenType = 4;
                        break;
                    case ')':
                        tokenType = 5;
                        break;
                    case '{':
                        tokenType = 6;
                        break;
                    case '}':
                        tokenType = 7;
                        break;
                    case ';':
                        tokenType = 3;
                        break;
                    case ',':
                        tokenType = 10;
                        break;
                    case '=':
                        tokenType = 8;
                        break;
                    default:
                        tokenType = 2; // any other symbol
                        break;
                }
                break;
            }
            // else Character.isJavaIdentifierStart
            do {
                result.append(c);
                val = reader.read();
                c = (char) val;
            } while ((val != -1) && (Character.isJavaIdentifierPart(c) || (c == '.')));

            pushBack(val);

            tokenText = result.toString();
            tokenType = 0; // identifier

            for (int i = 0; i < KEYWORDS.length; i++) {
                if (tokenText.equals(KEYWORDS[i]))
                    tokenType = 101 + i; //this is the first keyword token
            }
            break;
        }
        return tokenType;
    }

    /**
     * True for the keywords from static through private.
     */
    static boolean isDeclarationKeyword(final int token) {
        // 101..111 covers static through private, which includes strictfp at 110.
        return token >= 101 && token <= 111;
    }

    /**
     * True for single-character symbol tokens: brackets, curly brackets, semicolons, commas,
     * equals signs and other symbols.
     */
    static boolean isPunctuation(final int token) {
        // Range 2..10 also holds 9, which nextToken never produces.
        return token >= 2 && token <= 10;
    }

    /**
     * True for the keywords from break through while.
     */
    static boolean isControlKeyword(final int token) {
        // 119..135 are break through while; new (136) falls outside.
        return token >= 119 && token <= 135;
    }

    /**
     * Return the current token as a string
     */
    public String toString() {
        return tokenText;
    }

    void appendTo(final StringBuffer buffer) {
        // Do not output a space if we're at the beginning of the buffer or if this is a special symbol
        if ((buffer.length() != 0) && !isPunctuation(tokenType)) {
            buffer.append(" ");
        }

        buffer.append(tokenText);
    }

    int getLineNumber() {
        return reader.getLineCount();
    }

    /**
     * Map modifier keywords to modifier values (public, protected and private give an access level);
     * any other token gives 0
     */
    int toModifierBit(final int token) {
        switch (token) {
            // Bits 4..256 are combined flags; the access levels 1, 2, 3 are small codes meant to
            // be kept apart from them.
            case 101: // static
                return 4;
            case 102: // abstract
                return 8;
            case 103: // final
                return 16;
            case 104: // native
                return 32;
            case 105: // synchronized
                return 64;
            case 106: // transient
                return 128;
            case 107: // volatile
                return 256;
            case 108: // public
                return 1;
            case 109: // protected
                return 2;
            // strictfp (110) has no case and maps to 0.
            case 111: // private
                return 3;
            default:
                return 0;
        }
    }
}
