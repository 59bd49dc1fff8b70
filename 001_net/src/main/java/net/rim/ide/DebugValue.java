/*
 * Wraps a raw 64-bit debugger value with a debug Type whose tag decides how its bits are read.
 * toString formats by tag, using either the IDE's default radix or one given by the caller.
 * Accessor pairs expose the same bits to package code and to the core: getIntValue and getRawInt,
 * getLongValue and getRawLong, isWide and isTwoWords, isNonZero and getBool. Narrow values take
 * their low bits from rawValue through casts.
 */
package net.rim.ide;

import net.rim.ide.core.VMConst;
import net.rim.dwarf.Type;
import net.rim.ide.core.DebugAPIHost;

/**
 * Holds a raw debugger value together with its type.
 */
public class DebugValue implements VMConst {
    private long rawValue;
    private Type type;
    private IDE ide;

    /**
     * Live-instance tally, raised by both constructors and lowered in finalize.
     */
    private static ObjectCounter instances = new ObjectCounter( "DebugValue" );
    public void finalize () throws Throwable {
        instances.add ( -1 );
        super.finalize ();
    }

    DebugValue ( IDE ide, Type type, long value ) {
        instances.add ( 1 );
        this.ide = ide;
        this.type = type;
        rawValue = value;
    }

    public void setType ( Type type ) {
        // Only the interpretation changes; rawValue keeps its bits.
        this.type = type;
    }

    public String toString() {
        return toString ( IDE.isDebugDefaultHex() );
    }

    public String toString( boolean hex ) {
        // Narrow tags cast the low bits down first. For tag 2, a raw 0xFF prints as -1 in decimal,
        // followed by the same bits as a quoted char. Tag 1 prints true for any nonzero value, tag
        // 6 appends L, and tags 7 and 8 both print through Util.identityString of the low 32 bits.
        // Any unlisted tag prints "<void>".
        String str;
        switch ( type.getTag () ) {
            case 3:                 if ( hex ) str = Util.toPrefixedHex( (char)(int) rawValue, 4 ) + " ";
                                    else str = "";
                                    str += "'" + (char)(int) rawValue + "'";
                                    break;
            case 2:                 if ( hex ) str = Util.toPrefixedHex( (byte)(int) rawValue, 2 );
                                    else str = Byte.toString( (byte)(int) rawValue );
                                    str += " '" + (char)(int) rawValue + "'";
                                    break;
            case 4:                 if ( hex ) str = Util.toPrefixedHex ( (short)(int) rawValue, 4 );
                                    else str = Short.toString( (short)(int) rawValue );
                                    break;
            case 1:                 str = new Boolean( rawValue != 0 ).toString();
                                    break;
            case 5:                 if ( hex ) str = Util.toPrefixedHex( (int) rawValue, 8 );
                                    else str = Integer.toString( (int) rawValue, 10 );
                                    break;
            case 11:                str = Float.toString ( Float.intBitsToFloat( (int) rawValue ) );
                                    break;
            case 12:                str = Double.toString ( Double.longBitsToDouble( rawValue ) );
                                    break;
            case 6:                 if ( hex ) str = Util.toPrefixedHex( rawValue, 16 ) + "L";
                                    else str = Long.toString( rawValue, 10 ) + "L";
                                    break;
            case 7:                 str = Util.identityString ( (int) rawValue );
                                    break;
            case 8:                 str = Util.identityString ( (int) rawValue );
                                    break;
            default:                str = "<void>";
        }
        return str;
    }

    int getTag() {
        return type.getTag ();
    }

    int getIntValue() {
        // Keeps only the low 32 bits, so wide values need getLongValue.
        return (int) rawValue;
    }

    // tags 6 and 12 hold 64-bit values
    boolean isWide() {
        int tag = type.getTag ();
        return tag == 12 || tag == 6;
    }

    long getLongValue () {
        return rawValue;
    }

    int getIntBits () {
        return (int) rawValue;
    }

    boolean isNonZero () {
        return rawValue != 0;
    }

    // The core (VarContentsHelper, BaseDebugAPI, HeapDump) builds values for its host.

    public DebugValue ( DebugAPIHost host, Type type, long value ) {
        // The host is not stored, so values built this way leave ide null.
        instances.add ( 1 );
        this.type = type;
        rawValue = value;
    }

    public int getRawInt () {
        return getIntValue ();
    }

    public long getRawLong () {
        return getLongValue ();
    }

    public boolean isTwoWords () {
        return isWide ();
    }

    public boolean getBool () {
        return isNonZero ();
    }

    /** A char element as the char view shows it: quoted, with its code in hex when asked. */
    public static String toCharString ( char c, boolean hex ) {
        // With hex, the prefixed 4-digit code and a space come before the quoted char; without it,
        // only the quoted char.
        String str = "'" + c + "'";
        return hex ? Util.toPrefixedHex ( c, 4 ) + " " + str : str;
    }

    /** The object or array a reference value names. */
    public int getRef () {
        // The same low 32 bits that getIntValue returns.
        return (int) rawValue;
    }
}
