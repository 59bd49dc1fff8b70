/*
 * Defines the numeric codes for token kinds as a run of integer constants from 1 to 68, one per
 * value, with no gaps or repeats. A few constants carry keyword names (null, for, do, case, goto,
 * byte, char, new, void, try, long, else, int, if). The rest are named only by their number.
 * Because these are interface fields, they are implicitly public, static and final. Any class that
 * implements Token can use them by simple name.
 */
package net.rim.parser;

/**
 * Holds constants only and declares no methods, so implementing it adds the names and nothing
 * else.
 */
public interface Token {
    /**
     * Numbering starts at 1, so 0 is not assigned to any token kind here.
     */
    static final int tokenCode1 = 1;
    static final int tokenCode2 = 2;
    static final int tokenCode3 = 3;
    static final int tokenCode4 = 4;
    static final int tokenNull = 5;
    static final int tokenCode6 = 6;
    static final int tokenCode7 = 7;
    static final int tokenCode8 = 8;
    static final int tokenCode9 = 9;
    static final int tokenCode10 = 10;
    static final int tokenCode11 = 11;
    static final int tokenCode12 = 12;
    static final int tokenCode13 = 13;
    static final int tokenFor = 14;
    static final int tokenCode15 = 15;
    static final int tokenDo = 16;
    static final int tokenCode17 = 17;
    static final int tokenCode18 = 18;
    static final int tokenCase = 19;
    static final int tokenCode20 = 20;
    static final int tokenCode21 = 21;
    static final int tokenCode22 = 22;
    static final int tokenCode23 = 23;
    static final int tokenGoto = 24;
    static final int tokenByte = 25;
    static final int tokenCode26 = 26;
    static final int tokenCode27 = 27;
    static final int tokenCode28 = 28;
    static final int tokenChar = 29;
    static final int tokenCode30 = 30;
    static final int tokenCode31 = 31;
    static final int tokenCode32 = 32;
    static final int tokenCode33 = 33;
    static final int tokenCode34 = 34;
    static final int tokenCode35 = 35;
    static final int tokenCode36 = 36;
    static final int tokenCode37 = 37;
    static final int tokenNew = 38;
    static final int tokenCode39 = 39;
    static final int tokenCode40 = 40;
    static final int tokenCode41 = 41;
    static final int tokenCode42 = 42;
    static final int tokenCode43 = 43;
    static final int tokenCode44 = 44;
    static final int tokenCode45 = 45;
    static final int tokenVoid = 46;
    static final int tokenTry = 47;
    static final int tokenCode48 = 48;
    static final int tokenLong = 49;
    static final int tokenCode50 = 50;
    static final int tokenCode51 = 51;
    static final int tokenCode52 = 52;
    static final int tokenCode53 = 53;
    static final int tokenCode54 = 54;
    static final int tokenCode55 = 55;
    static final int tokenCode56 = 56;
    static final int tokenCode57 = 57;
    static final int tokenElse = 58;
    static final int tokenInt = 59;
    static final int tokenIf = 60;
    static final int tokenCode61 = 61;
    static final int tokenCode62 = 62;
    static final int tokenCode63 = 63;
    /**
     * 68 is the highest code, so a table indexed directly by token code needs 69 entries.
     */
    static final int tokenCode64 = 64;
    static final int tokenCode65 = 65;
    static final int tokenCode66 = 66;
    static final int tokenCode67 = 67;
    static final int tokenCode68 = 68;
}
