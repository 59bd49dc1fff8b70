/*
 * Static, category-based debug logging shared by all callers. configure either opens a .dmp file
 * named by the current time, which then mirrors every logged line, or turns on the bit of one
 * named category. isCommEnabled and isRequestEnabled test a category and also record it in
 * currentFlag. log labels each message with that category's name padded to the longest name,
 * prints it and copies it to the file when one is open.
 */
package net.rim.ide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class DebugLog {
    static PrintStream fileOut = null;
    static int enabledFlags = 0;
    static int currentFlag = 0;
    static int maxNameLength = 0;
    public static final int comm = 1;
    public static final int request = 2;
    /**
     * Entry i pairs with flagNames[i].
     */
    static final int[] flagValues = new int[] { 1,
                                                2, -1 };
    static final String[] flagNames = new String[] { "comm",
                                                     "request" };
    static {
        for ( int i = 0; i < flagNames.length; i++ ) {
            if ( flagNames[i].length() > maxNameLength ) maxNameLength = flagNames[i].length();
        }
    }

    static boolean isCommEnabled() {
        // currentFlag is set even when the category is off, so the next log is labelled by the
        // category checked last.
        currentFlag = 1;
        return ( enabledFlags & comm ) != 0;
    }

    static boolean isRequestEnabled() {
        currentFlag = 2;
        return ( enabledFlags & request ) != 0;
    }

    static void configure( String homePath, String id ) {
        net.rim.ide.core.DebugLog.configure( id );

        // If opening the file fails, fileOut stays null and output goes to standard output only.
        if ( id != null && id.equals( "file" ) ) {
            try {
                fileOut = new PrintStream( new FileOutputStream( homePath +
                                                                 File.separator +
                                                                 System.currentTimeMillis() +
                                                                 ".dmp" ) );
            } catch ( Throwable t ) {
                // not much I can do about it.
            }
        } else {
            // Only the first matching name is enabled per call; bits from earlier calls are kept.
            for ( int i = 0; i < flagNames.length; i++ ) {
                if ( id.equals( flagNames[i] ) ) {
                    enabledFlags |= flagValues[i];
                    return;
                }
            }
        }
    }

    public static void log( Object x ) {

        String id = "unknown";
        for ( int i = 0; i < flagValues.length; i++ ) {
            if ( currentFlag == flagValues[i] ) {
                id = flagNames[i];
                break;
            }
        }

        // Padding is maxNameLength minus the name's length: with "request" as the longest name,
        // "comm" gets 3 added spaces.
        String str = "[" + id + Util.spaces( maxNameLength - id.length() ) + "]: " + x.toString();
        System.out.println( str );

        if ( fileOut != null ) {
            fileOut.println( str );
            fileOut.flush();
        }

    }

    public static void traceBack() {
        new Throwable().printStackTrace( System.out );
    }
}
