package net.rim.codegen.nodes;

/**
 * The token codes the scanner hands the parser: 0 is the end of input, 1 to 29 the keywords,
 * 100 to 150 the punctuators (in the order of the PUNCTUATORS table) and 200 up the literals.
 */
interface Grammar
{
    /**
     * Keyword codes are the array position plus one: "break" is 1 and "const" is 29.
     */
    int EOF = 0;

    /** Keywords, in token code order from 1. */
    String[] KEYWORDS = {
        "break", "case", "catch", "continue", "default", "typeof", "do", "else", "finally",
        "for", "function", "if", "in", "instanceof", "new", "return", "switch", "this",
        "throw", "try", "void", "var", "delete", "while", "with", "true", "false", "null",
        "const"
    };

    /**
     * Punctuator codes are FIRST_PUNCTUATOR plus the array position: "-" is 100, "(" is 111 and
     * "@" is 150. Inserting an entry shifts every later code.
     */
    int FIRST_PUNCTUATOR = 100;

    /** Punctuators, in token code order from FIRST_PUNCTUATOR. */
    String[] PUNCTUATORS = {
        "-", "--", "-=", "!", "!=", "!==", "%", "%=", "&", "&&", "&=", "(", ")", "*", "*=",
        ",", ".", "/", "/=", ":", ";", "?", "[", "]", "^", "^=", "{", "|", "||", "|=", "}",
        "~", "+", "++", "+=", "<", "<<", "<<=", "<=", "=", "==", "===", ">", ">=", ">>",
        ">>=", ">>>", ">>>=", "..", "::", "@"
    };

    /**
     * Literal codes start at 200, above the last punctuator at 150.
     */
    int STRING = 200;
    int INTEGER = 201;
    int NUMBER = 202;
    int IDENTIFIER = 203;
    int REGEXP = 204;
}
