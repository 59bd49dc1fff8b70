package net.rim.interpreter;

import net.rim.codegen.nodes.TokenStream;
import net.rim.runtime.MessageLookup;
import net.rim.runtime.RuntimeHelper;

/**
 * Provides conversion of ECMA values to specific forms. Converts a value
 * to a boolean, a number, a string, or a wrapper object, and a number to
 * its integer forms.
 */

public class Conversions extends ValueOps {

  protected Conversions() {
    super();
  }

  /**
   * Convert a primitive value to an object. Primitives are wrapped;
   * undefined and null cannot be converted and raise an error.
   */

  public static ScriptObject toObject( long value ) throws ScriptException {
    switch ( getTag( value ) ) {
      case TAG_BOOLEAN:
        return new BooleanObject( getBoolean( value ) ? true : false );

      case TAG_STRING:
        return new ConsString( getString( value ) );

      case TAG_OBJECT:
        return getObject( value );

      case TAG_NUMBER:
        // An int-tagged number is wrapped as an int; the default branch wraps any double-tagged
        // value.
        return new NumberWrapper( getInt( value ) );

      case TAG_UNDEFINED:
        throw ScriptException.formatError(
                MessageLookup.lookupMessage( 41 ), "undefined"
                );

      case TAG_NULL:
        throw ScriptException.formatError(
                MessageLookup.lookupMessage( 41 ), "null"
                );

      default:
        return new NumberWrapper( getDouble( value ) );
    }
  }

  /**
   * Perform a primitive conversion to type boolean. Returns true or false.
   */

  public static boolean toBoolean( long value ) {
    switch ( getTag( value ) ) {
      case TAG_NUMBER:
        return getInt( value ) != 0;

      case TAG_UNDEFINED:
      case TAG_NULL:
        return false;

      case TAG_BOOLEAN:
        return getBoolean( value );

      case TAG_STRING:
        return getString( value ).length() != 0;

      case TAG_OBJECT:
        // In modes 100, 110 and 120 a BooleanObject tests as its own
        // value; every other object tests true.

        switch ( ScriptGlobal.current().scriptLine ) {
          case 100:
          case 110:
          case 120:
            ScriptObject obj = getObject( value );
            if ( obj instanceof BooleanObject )
              return (( BooleanObject )obj).booleanValue();
        }

        return true;

      default:
        double d = getDouble( value );

        // d == d is false only for NaN, so NaN tests false; -0.0 equals 0 and also tests false.
        return d != 0 && d == d;
    }
  }

  /**
   * Convert the value to a string and pass it through
   * RuntimeHelper.intern.
   */

  public static String toJavaString( long value ) throws ScriptException {
    return RuntimeHelper.intern( toStringValue( value ) );
  }

  /**
   * Convert the value into a string value. Returns the string
   * representation; may throw an exception upon failure.
   */

  public static String toStringValue( long value ) throws ScriptException {
    switch ( getTag( value ) ) {
      case TAG_BOOLEAN:
        return getBoolean( value ) ? "true" : "false";

      case TAG_STRING:
        return getString( value );

      case TAG_OBJECT:
        // The object is reduced through defaultToString and the result is converted again. A
        // result that is still an object recurses once more.
        return toStringValue( unwrapString( value ) );

      case TAG_UNDEFINED:
        return "undefined";

      case TAG_NULL:
        return "null";

      case TAG_NUMBER:
        return Integer.toString( getInt( value ) );

      default: {
        double d = getDouble( value );

        // -0.0 == 0 holds as well, so both zeros print as "0".
        if ( d == 0 ) return "0";
      }

        DoubleFormatter fd = new DoubleFormatter( getDouble( value ) );
        // Example: 1234.5 gives digits 12345, k = 5 and n = 4.
        int n = fd.exponent; // Make value as 0.D1...DN * 10**n
        int k = fd.digitCount; // Number of significant digits.
        StringBuffer b = new StringBuffer();

        if ( fd.negative )
          b.append( '-' );

        if ( fd.simple ) {
          b.append( fd.digits, 0, fd.digitCount );

          return b.toString();
        }

        else if ( k == 0 ) {
          b.append( "0" );

          return b.toString();
        }

        else if ( k <= n && n <= 21 ) { // As integer.
          // Reached when every digit sits left of the point. For example, 1e20 has k = 1 and n =
          // 21, and prints "1" followed by twenty zeros. When roundTo reports true, one digit is
          // kept and n grows by one.
          if ( fd.roundTo( k, 17 ) ) {
            k = 1;
            n += 1;
          }

          b.append( fd.digits, 0, k );

          for ( int i = n - k; i > 0; i-- )
            b.append( '0' );

          return b.toString();
        } else if ( 0 < n && n <= 21 ) { // As fraction of magnitude not < 1.

          // Example: 1234.5 (n = 4, k = 5) prints "1234", '.', "5".
          b.append( fd.digits, 0, n );
          b.append( '.' );
          b.append( fd.digits, n, k - n );

          return b.toString();
        } else if ( -6 < n && n <= 0 ) { // As fraction of magnitude < 1.
          // Example: 0.00001 has k = 1 and n = -4, and prints "0.", four zeros and "1".
          b.append( "0." );

          for ( int i = -n; i > 0; i-- )
            b.append( '0' );

          b.append( fd.digits, 0, k );

          return b.toString();
        } else { // As exponential.
          // Numbers with n above 21, or n at most -6, land here.
          b.append( fd.digits[ 0 ] );

          if ( k != 1 ) {
            b.append( '.' );

            b.append( fd.digits, 1, k - 1 );
          }

          b.append( 'e' );

          // The exponent drops by one because 0.D1D2... * 10**n equals D1.D2... * 10**(n-1). For
          // example, 1.5e25 has n = 26 and prints "1.5e+25"; 1e-7 has n = -6 and prints "1e-7".
          if ( --n >= 0 )
            b.append( '+' );
          else
            b.append( '-' );

          b.append( Integer.toString( n < 0 ? -n : n ) );
        }

        return b.toString();
    }
  }

  /**
   * Escape the '"' characters in the given java.lang.String with a
   * backslash.
   */

  static String escapeQuotes( String str ) {
    // Nothing to escape: return the string itself.

    if ( str.indexOf( '\"' ) == -1 )
      return str;

    // Only '"' gets a backslash; every other character, a backslash included, is copied as it is.
    StringBuffer b = new StringBuffer();
    char ch;

    for ( int i = 0, len = str.length(); i < len; i++ ) {
      if ( ( ch = str.charAt( i ) ) == '\"' ) {
        b.append( '\\' );
      }

      b.append( ch );
    }

    return b.toString();
  }

  /**
   * Provide a string representation for display. Undefined and null
   * display as the empty string; in mode 120 strings are quoted; with
   * 'locale' set, the value's toLocaleString method supplies the value.
   */

  public static String toDisplayString( long value, boolean locale )
    throws ScriptException {

    switch ( getTag( value ) ) {
      case TAG_UNDEFINED:
      case TAG_NULL:
        return "";

      case TAG_STRING:
        if ( ScriptGlobal.current().scriptLine == 120 )
          return new StringBuffer().append( '\"' ).append(
                  escapeQuotes( toStringValue( value ) ) ).append( '\"' ).toString();
        return toStringValue( value );

      case TAG_OBJECT:
        // For an object with 'locale' set, the displayed text is the string form of the
        // toLocaleString result, not of the object itself.
        if ( locale ) value = ExecutionContext.callMethod( getObject( value ),
                "toLocaleString", NativeNames.emptyLongArray );

      default:
        return toStringValue( value );
    }
  }

  /**
   * Unwrap an object value to its default value; other values are
   * returned as they are.
   */

  public static long unwrapDefault( long value ) throws ScriptException {
    if ( getTag( value ) != TAG_OBJECT )
      return value;
    else
      return getObject( value ).getDefaultValue();
  }

  public static long unwrapNumber( long value ) throws ScriptException {
    if ( getTag( value ) != TAG_OBJECT )
      return value;
    else
      return getObject( value ).getDefaultNumber();
  }

  public static long unwrapString( long value ) throws ScriptException {
    if ( getTag( value ) != TAG_OBJECT )
      return value;
    else
      return getObject( value ).defaultToString();
  }

  /**
   * Convert a value to its numeric form, as a packed value.
   */

  public static long toNumberValue( long value ) throws ScriptException {
    switch ( getTag( value ) ) {
      // A double-tagged value falls into the number case and is returned unchanged.
      default:
      case TAG_NUMBER:
        return value;

      case TAG_UNDEFINED:
        return NAN_VALUE;

      case TAG_NULL:
        return ZERO_VALUE;

      case TAG_BOOLEAN:
        return getBoolean( value ) ? ONE_VALUE : ZERO_VALUE;

      case TAG_STRING:
        return parseNumber( getString( value ) );

      case TAG_OBJECT:
        // The object's default number is converted again, so a default that is a string or a
        // boolean is still reduced to a number.
        return toNumberValue( unwrapNumber( value ) );
    }
  }

  /**
   * Perform primitive conversion to type double.
   */

  public static double toNumber( long value ) throws ScriptException {
    value = toNumberValue( value );

    // An int-tagged result is widened to double; every other result here is double-tagged.
    if ( getTag( value ) == TAG_NUMBER )
      return getInt( value );
    else
      return getDouble( value );
  }

  /**
   * Parse a string into a number: decimal, hexadecimal ("0x"), or a
   * signed "Infinity".
   */

  public static long parseNumber( String str ) {
    if ( str.indexOf( 0 ) != -1 )
      // Reject any string containing a null.
      return NAN_VALUE;

    char ch;
    boolean neg = false;

    int start = 0;
    int end = str.length();

    // First, skip leading whitespace.

    while ( start != end ) {
      if ( !TokenStream.isWhitespace( ch = str.charAt( start ) ) ) {
        int firstNonWhite = start;

        // Now, check for either decorated infinity or a hex number.

        if ( start + 1 < end ) {
          // A sign is examined only when at least one more character follows. A lone "+" or "-"
          // goes to Double.valueOf and comes back as NaN.
          if ( ch == '+' )
            ch = str.charAt( ++start );

          else if ( ch == '-' ) {
            ch = str.charAt( ++start );
            neg = true;
          }

          // Check for "0x" or "0X".

          if ( ch == '0' && start + 1 < end ) {
            ch = str.charAt( ++start );

            if ( ch == 'x' || ch == 'X' ) {
              // start now indexes the 'x'. Digits are read from start + 1 and stop at the first
              // character digitValue rejects. Examples: "0x10" gives 16, "-0x10" gives -16, and
              // "0x" alone gives 0.
              long number = 0;
              int i = start;
              int digit, last;

              while ( ++i < end ) {
                digit = TokenStream.digitValue( str.charAt( i ) );

                if ( digit == -1 ) break;

                number = ( number << 4 ) + digit;
              }

              last = i;

              // Anything after the digits other than whitespace makes the whole string NaN.
              while ( i < end )
                if ( !TokenStream.isWhitespace( str.charAt( i++ ) ) )
                  return NAN_VALUE;

              // Short hex literals fit exactly in a long; longer ones
              // are parsed as a double.

              if ( last - start < 12 )
                return fromDouble(
                (neg) ? -( double )number : ( double )number
                );

              // Reached with 11 or more hex digits. last - start counts the 'x' as well, so the
              // exact path above takes at most 10 digits (40 bits).
              double d = TokenStream.parseDigits( str, start + 1, last, 16 );

              return fromDouble( neg ? -d : d );
            }

            // Not hex: step back so start indexes the '0' again and the decimal path sees the
            // whole number.
            --start;
          }

          // Drop trailing whitespace.

          do { }
          while ( TokenStream.isWhitespace( str.charAt( --end ) ) );

          // The do-while leaves end on the last non-whitespace character and stops at
          // firstNonWhite at the latest; adding one makes end exclusive again. With a single
          // character left there is no trailing whitespace, so this step is skipped.
          end += 1;
        }

        // Any sign is already behind start, so only the eight letters are compared. For example, "
        // -Infinity " gives negative infinity.
        if ( end - start == 8 && ch == 'I' &&
             str.substring( start, end ).equals( "Infinity" ) )
          return ( neg )
                 ? NEGATIVE_INFINITY_VALUE
                 : POSITIVE_INFINITY_VALUE;

        // Invoke Double.valueOf. Map illegal numbers into NaN; otherwise,
        // return a double value.

        try {
          // The slice starts at firstNonWhite, so a sign is kept and Double.valueOf applies it
          // itself.
          str = str.substring( firstNonWhite, end );

          return fromDouble( Double.valueOf( str ).doubleValue() );
        }

        catch ( NumberFormatException nfe ) {
          return NAN_VALUE;
        }
      }

      start += 1;
    }

    // Empty string, or string of blanks, is zero.

    return ZERO_VALUE;
  }

  /**
   * Perform primitive conversion to type int. Wraps the ToInt32
   * conversion; returns the least significant 32-bits of a double,
   * as a signed value.
   */

  public static int toInt32( long value ) throws ScriptException {
    // An int-tagged value is already a 32-bit result.
    if ( getTag( value ) == TAG_NUMBER )
      return getInt( value );

    double d = toNumber( value );

    if ( d != d )
      return 0;

    if ( d == Double.POSITIVE_INFINITY )
      return 0;

    if ( d == Double.NEGATIVE_INFINITY )
      return 0;

    // The long cast truncates toward zero and the int cast keeps the low 32 bits. Examples:
    // 4294967297.0 gives 1, 2147483648.0 gives -2147483648, and -1.9 gives -1.
    return ( int )( long )d;
  }

  /**
   * Perform primitive conversion to type uint. Wraps the ToUint32
   * conversion; the result is returned in a long.
   */

  public static long toUint32( long value ) throws ScriptException {
    // Reads the bits of the int result as unsigned: -1 gives 4294967295.
    return toInt32( value ) & MASK_LOW;
  }

  /**
   * Perform primitive conversion to type ushort. Wraps the ToUint16
   * conversion.
   */

  public static int toUint16( long value ) throws ScriptException {
    // The char cast keeps the low 16 bits: 65537 gives 1 and -1 gives 65535.
    return ( char )toInt32( value );
  }

  /**
   * Convert a value to a 32-bit signed int, clamping the value in the
   * event that it cannot be represented in 32 bits.
   */

  static int toInt32Clamped( long value ) throws ScriptException {
    if ( getTag( value ) == TAG_NUMBER )
      return getInt( value );

    double d = toNumber( value );

    if ( d != d )
      return 0;

    // Out-of-range values saturate instead of wrapping. For example, 3e9 gives Integer.MAX_VALUE,
    // and the infinities clamp the same way.
    if ( d > 2147483647.0 )
      return Integer.MAX_VALUE;

    if ( d < -2147483648.0 )
      return Integer.MIN_VALUE;

    // Example: -2.9 gives -2.
    return ( int )( long )d; // Truncation.
  }

  /**
   * Return an int with the sign of the value's number: the int itself
   * when the value holds an int, otherwise -1, 1 or 0.
   */

  static int signOf( long value ) throws ScriptException {
    // The int itself is returned, not -1, 0 or 1, so callers may rely only on its sign.
    if ( getTag( value ) == TAG_NUMBER )
      return getInt( value );

    double d = toNumber( value );

    if ( d < 0.0 )
      return -1;

    if ( d > 0.0 )
      return 1;

    // NaN fails both comparisons and reports 0, as do both zeros.
    return 0;
  }

  /**
   * Convert a value to a RegExpObject: an existing RegExpObject is
   * returned as is, undefined gives a new RegExpObject for "", and any
   * other value a new RegExpObject for its string form.
   */

  static RegExpObject toStringObject( long value ) throws ScriptException {
    ScriptObject obj = asObject( value );

    // Only an existing RegExpObject is reused. Undefined becomes an empty pattern rather than the
    // text "undefined".
    if ( obj != null && obj instanceof RegExpObject )
      return ( RegExpObject )obj;

    else if ( getTag( value ) == TAG_UNDEFINED )
      return new RegExpObject( "" );
    else
      return new RegExpObject( toStringValue( value ));
  }

  /*
   * The names callers use for the conversions above, and the ones built on them.
   */

  static String toText( long value ) throws ScriptException {
    return toStringValue( value );
  }

  static String toStr( long value ) throws ScriptException {
    return toJavaString( value );
  }

  static String toDisplay( long value, boolean locale ) throws ScriptException {
    return toDisplayString( value, locale );
  }

  public static int toInt( long value ) throws ScriptException {
    return toInt32( value );
  }

  /** A property key: the interned string form of the value. */
  static String toPropertyKey( long value ) throws ScriptException {
    return toJavaString( value );
  }

  /** An array length: the value as an unsigned 32-bit integer. */
  static long toLength( long value ) throws ScriptException {
    return toUint32( value );
  }

  /**
   * The source form of a value, as the 120 version of toString shows it: strings quoted,
   * functions as their source text, other values as their string form.
   */
  static String toSource( long value, boolean locale ) throws ScriptException {
    switch ( getTag( value ) ) {
      case TAG_STRING:
        return new StringBuffer().append( '"' ).append(
                escapeQuotes( getString( value ) ) ).append( '"' ).toString();

      case TAG_OBJECT:
        ScriptObject o = getObject( value );
        if ( o instanceof FunctionObject && (( FunctionObject )o).getScript() != null )
          return (( FunctionObject )o).toSourceString();

      default:
        return toDisplayString( value, locale );
    }
  }
}
