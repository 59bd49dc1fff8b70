package net.rim.interpreter;

import net.rim.runtime.Assert;
import net.rim.runtime.RuntimeHelper;

/**
 * Provides operations on packed values. A value is a long whose high
 * word holds a tag; these primitives extract the components of the value
 * and convert between representations and types.
 */

public class ValueOps {
  /**
   * Tag names within the packed value. Any high word that is not one of
   * the other tags marks a double.
   */

  public static final int TAG_NUMBER = 0;
  static final long MASK_LOW = 0xFFFFFFFFL;
  static final long MASK_HIGH = 0xFFFFFFFF00000000L;
  public static final int TAG_UNDEFINED = 2;
  public static final int TAG_NULL = 3;
  public static final int TAG_BOOLEAN = 4;
  public static final int TAG_STRING = 5;
  public static final int TAG_OBJECT = 6;
  public static final int TAG_DOUBLE = 7;
  /**
   * Marks a double whose high word would otherwise read as a tag. With the top 28 bits set, the
   * bits form a NaN pattern that fromDouble never stores for a real NaN. getDouble removes the
   * mark by keeping the low 36 bits.
   */
  static final long NAN_PREFIX = 0xFFFFFFF000000000L;

  /**
   * Pack the tag and value to a long. The result is not necessarily
   * a valid value.
   */

  private static long pack( int tag, int v ) {
    // Masking v keeps a negative int from sign-extending into the tag word: pack(TAG_NUMBER, -1)
    // is 0x00000000FFFFFFFF, not -1L.
    return (( long )tag << 32) + ( v & 0xFFFFFFFFL );
  }

  /**
   * Distinguished primitive constants. These are the sentinel values
   * we use in conversions and elsewhere.
   */

  public static final long UNDEFINED_VALUE = pack( TAG_UNDEFINED, 0 );

  /*
   * Alternate forms of "undefined".
   */

  static final long UNDEFINED_ALT_ONE = pack( TAG_UNDEFINED, 1 );
  static final long UNDEFINED_ALT_TWO = pack( TAG_UNDEFINED, 2 );
  public static final long UNDEFINED_ALT_THREE = pack( TAG_UNDEFINED, 3 );

  /*
   * Values for "null," as well as the standard constants: viz, TRUE,
   * FALSE, POSITIVE and NEGATIVE INFINITY, NaN, one, minus one and the
   * zeros.
   */

  public static final long NULL_VALUE = pack( TAG_NULL, 0 );
  public static final long TRUE_VALUE = fromBoolean( true );
  public static final long FALSE_VALUE = fromBoolean( false );
  /**
   * doubleToLongBits folds every NaN to one bit pattern, and its high word is not a tag, so it
   * reads as a double.
   */
  public static final long NAN_VALUE = Double.doubleToLongBits( Double.NaN );
  public static final long POSITIVE_INFINITY_VALUE = fromDouble(
          Double.POSITIVE_INFINITY );
  public static final long NEGATIVE_INFINITY_VALUE = fromDouble(
          Double.NEGATIVE_INFINITY );
  public static final long ONE_VALUE = fromInt( 1 );
  public static final long MINUS_ONE_VALUE = fromInt( -1 );
  public static final long ZERO_VALUE = fromInt( 0 );
  public static final long POSITIVE_ZERO_VALUE = fromDouble( +0.0 );
  public static final long NEGATIVE_ZERO_VALUE = fromDouble( -0.0 );

  /**
   * This class presents static operations; only subclasses construct it.
   */

  protected ValueOps() {
  }

  /**
   * Determine if a value is "defined": true for primitive values and the
   * canonical undefined value, false for objects and the alternate forms
   * of undefined.
   */

  public static boolean isDefinedValue( long value ) {
    // Only the exact UNDEFINED_VALUE counts as defined; the alternate undefined forms and all
    // objects do not.
    switch ( getTag( value ) ) {
      case TAG_STRING:
      case TAG_BOOLEAN:
      case TAG_NULL:
      case TAG_NUMBER:

      case TAG_DOUBLE:
        return true;

      case TAG_UNDEFINED:
        return value == UNDEFINED_VALUE;

      default:
      case TAG_OBJECT:
        return false;
    }
  }

  /**
   * Return the tag of an encoded value, without unboxing.
   */

  public static int getTag( long value ) {
    // The shift is signed, so a high word with its top bit set gives a negative case value and
    // lands in the default. High words 1 and 7 land there too.
    switch ( ( int )( value >> 32 ) ) {
      case ( int )TAG_STRING:
        return TAG_STRING;

      case ( int )TAG_OBJECT:
        return TAG_OBJECT;

      case ( int )TAG_BOOLEAN:
        return TAG_BOOLEAN;

      case ( int )TAG_NUMBER:
        return TAG_NUMBER;

      case ( int )TAG_UNDEFINED:
        return TAG_UNDEFINED;

      case ( int )TAG_NULL:
        return TAG_NULL;

      default:
        return TAG_DOUBLE;
    }
  }

  /**
   * Pack an int into a long value. Has the property that byte, short,
   * and int values all appear the same.
   */

  public static long fromInt( int i ) {
    // byte and short arguments are widened to int first, so fromInt((byte)-1) equals fromInt(-1).
    return pack( TAG_NUMBER, i );
  }

  /**
   * Pack a boolean into a value.
   */

  public static long fromBoolean( boolean b ) {
    return pack( TAG_BOOLEAN, b ? 1 : 0 );
  }

  /**
   * Register a string and pack its handle into a value.
   */

  public static long fromString( String s ) {
    return pack( TAG_STRING, RuntimeHelper.registerObject( s ));
  }

  /**
   * Register an object and pack its handle into a value.
   */

  public static long fromObject( ScriptObject o ) {
    return pack( TAG_OBJECT, RuntimeHelper.registerObject( o ));
  }

  /**
   * Normalize a value that may overflow from 32 bits to a double.
   */

  public static long normalizeInt( long l ) {
    if ( ( int )l == l )
      return fromInt( ( int )l );
    else
      return fromDouble( ( double )l );
  }

  /**
   * Pack a double into a long value. If the double is integral and fits
   * in an int, this routine returns a long value the tag bits of which
   * are those of the int case.
   */

  public static long fromDouble( double d ) {
    if ( d != d )
      return NAN_VALUE;

    // Example: 3.0 packs as the int 3. 3.5 stays a double, and so does 1e10, where (int)d clamps
    // to Integer.MAX_VALUE.
    int i = ( int )d;

    // The int widens with sign extension, so the mask clears the tag word: -2.0 becomes
    // 0x00000000FFFFFFFE.
    if ( RuntimeHelper.compareDoubles( i, d ) == 0 )
      return i & MASK_LOW;

    // A double whose high word would read as another tag is marked with
    // NAN_PREFIX; getDouble strips the mark again.

    long l = Double.doubleToLongBits( d );

    // Example: Double.MIN_VALUE has bits 0x0000000000000001, whose high word reads as TAG_NUMBER,
    // so it is stored as 0xFFFFFFF000000001.
    if ( getTag( l ) != TAG_DOUBLE )
      l |= NAN_PREFIX;

    return l;
  }

  /**
   * Extract the int value from a packed value. The value must have the
   * appropriate tag for the extraction to succeed.
   */

  public static int getInt( long value ) {
    Assert.check( getTag( value ) == TAG_NUMBER );

    // The low word is the int; the cast drops the tag.
    return ( int )value;
  }

  /**
   * Extract the boolean value from a packed value. The value must have
   * the appropriate tag for the extraction to succeed.
   */

  public static boolean getBoolean( long value ) {
    Assert.check( getTag( value ) == TAG_BOOLEAN );

    return ( int )value != 0 ? true : false;
  }

  /**
   * Resolve and return the registered string. The value must be tagged
   * with TAG_STRING.
   */

  public static String getString( long value ) {
    Assert.check( getTag( value ) == TAG_STRING );

    // The low word is a handle from RuntimeHelper.registerObject, not the string itself.
    return ( String )RuntimeHelper.objectAt( ( int )value );
  }

  /**
   * Fetch the object at the handle indicated by a packed ScriptObject.
   * The value should be tagged TAG_OBJECT. The method fails in a class-
   * cast exception if a non-ScriptObject is found.
   */

  public static ScriptObject getObject( long value ) {
    Assert.check( getTag( value ) == TAG_OBJECT );

    return ( ScriptObject )RuntimeHelper.objectAt( ( int )value );
  }

  /**
   * Return the ScriptObject held by the value, or null if the value does
   * not hold one.
   */

  public static ScriptObject asObject( long value ) {
    if ( getTag( value ) != TAG_OBJECT )
      return null;

    try {
      // A handle that holds some other kind of object yields null instead of an exception.
      return ( ScriptObject )RuntimeHelper.objectAt( ( int )value );
    }

    catch ( ClassCastException cce ) {
      return null;
    }
  }

  /**
   * Return the FunctionObject held by the value. The value should be
   * tagged TAG_OBJECT.
   */

  static FunctionObject getFunction( long value ) {
    Assert.check( getTag( value ) == TAG_OBJECT );

    return ( FunctionObject )RuntimeHelper.objectAt( ( int )value );
  }

  /**
   * Return the FunctionObject held by the value, or null if the value
   * does not contain the right kind of object.
   */

  public static FunctionObject asFunction( long value ) {
    if ( getTag( value ) != TAG_OBJECT )
      return null;

    Object o = RuntimeHelper.objectAt( ( int )value );

    try {
      return ( FunctionObject )o;
    }

    catch ( ClassCastException cce ) {
      // A Java class wrapper answers with its constructor function.

      try {
        return (( JavaClassWrapper )o).getConstructor();
      }

      catch ( ClassCastException cce2 ) {
        return null;
      }
    }
  }

  /**
   * Return the ObjectProperty held by the value, or null if the value
   * does not hold one.
   */

  static ObjectProperty asFieldAccessor( long value ) {
    if ( getTag( value ) != TAG_OBJECT )
      return null;

    Object o = RuntimeHelper.objectAt( ( int )value );

    try {
      return ( ObjectProperty )o;
    }

    catch ( ClassCastException cce ) {
      return null;
    }
  }

  /**
   * Return the NativeArray held by the value, or null if the value does
   * not hold one.
   */

  public static NativeArray asWrapper( long value ) {
    if ( getTag( value ) != TAG_OBJECT )
      return null;

    try {
      return ( NativeArray )RuntimeHelper.objectAt( ( int )value );
    }

    catch ( ClassCastException cce ) {
      return null;
    }
  }

  /**
   * Extract the double value from a packed value, removing the
   * NAN_PREFIX mark set by fromDouble. The value must have the
   * appropriate tag for the extraction to succeed.
   */

  public static double getDouble( long value ) {
    Assert.check( getTag( value ) == TAG_DOUBLE );

    // The mark is stripped only when the top 28 bits match NAN_PREFIX exactly. For example,
    // 0xFFFFFFF000000001 becomes 0x1, which is Double.MIN_VALUE.
    if ( ( value & ( ~0xFFFFFFFFFL )) == NAN_PREFIX )
      value = value & 0xFFFFFFFFFL;

    return Double.longBitsToDouble( value );
  }

  /**
   * Implement the "typeof" operator; return value's type, by tag:
   *
   *    undefined     "undefined"
   *    null          "object"
   *    double        "number"
   *    int           "number"
   *    boolean       "boolean"
   *    String        "string"
   *    Object        "object", or "function" for function objects
   */

  public static long typeOf( long value ) {
    String str;

    switch ( getTag( value ) ) {
      case TAG_UNDEFINED:
        str = "undefined";

        break;

      case TAG_NUMBER:
      case TAG_DOUBLE:
        str = "number";

        break;

      case TAG_NULL:
        str = "object";

        break;

      case TAG_BOOLEAN:
        str = "boolean";

        break;

      case TAG_STRING:
        str = "string";

        break;

      case TAG_OBJECT:
        // A JavaClassWrapper also reports "function", since asFunction answers with its
        // constructor.
        str = ( asFunction( value ) != null )
              ? "function" : "object";

        break;

      // getTag returns only the tags handled above, so this branch is never taken.
      default:
        str = "Error";

        break;
    }

    return fromString( str );
  }

  /*
   * Names the callers use for the constants and operations above.
   */

  public static final long UNDEFINED = UNDEFINED_VALUE;
  public static final long undefined = UNDEFINED_VALUE;
  public static final long NULL = NULL_VALUE;
  /** The value pushed for a null literal. */
  public static final long EMPTY = NULL_VALUE;
  public static final long TRUE = TRUE_VALUE;
  public static final long FALSE = FALSE_VALUE;
  public static final long ZERO = ZERO_VALUE;
  public static final long ONE = ONE_VALUE;
  public static final long NAN = NAN_VALUE;
  /** Answer of a host action that worked, and of one that did not. */
  public static final long SUCCESS = TRUE_VALUE;
  public static final long FAILURE = FALSE_VALUE;

  /** An own-property lookup that found nothing; never a script-visible value. */
  public static final long NOT_FOUND = UNDEFINED_ALT_ONE;
  public static final long notFound = UNDEFINED_ALT_ONE;
  /** A method call from Java that could not be made. */
  public static final long FAILED = UNDEFINED_ALT_ONE;
  /** A property slot reserved for a global that is not yet assigned. */
  public static final long UNRESOLVED = UNDEFINED_ALT_TWO;
  public static final long PLACEHOLDER = UNDEFINED_ALT_TWO;
  /** An array element that is not present. */
  public static final long NO_ELEMENT = UNDEFINED_ALT_THREE;
  public static final long HOLE = UNDEFINED_ALT_THREE;

  public static int getType( long value ) { return getTag( value ); }
  public static int getInteger( long value ) { return getInt( value ); }
  public static int intValue( long value ) { return getInt( value ); }
  public static double toDouble( long value ) { return getDouble( value ); }
  public static double doubleValue( long value ) { return getIntAsDouble( value ); }
  public static String stringValue( long value ) { return getString( value ); }
  public static ScriptObject objectValue( long value ) { return getObject( value ); }
  public static ScriptObject asScriptObject( long value ) { return asObject( value ); }
  public static FunctionObject toFunction( long value ) { return asFunction( value ); }
  public static NativeArray toNativeArray( long value ) { return asWrapper( value ); }

  /** The numeric value of an int- or double-tagged value. */
  public static double getIntAsDouble( long value ) {
    return getTag( value ) == TAG_NUMBER ? getInt( value ) : getDouble( value );
  }

  /*
   * Conversions under the names the IDE's script objects call.
   */

  public static int toInt( long value ) throws ScriptException { return Conversions.toInt32( value ); }
  public static int asInt( long value ) throws ScriptException { return Conversions.toInt32( value ); }
  public static String asString( long value ) throws ScriptException { return Conversions.toStringValue( value ); }
  public static String toJavaString( long value ) throws ScriptException { return Conversions.toJavaString( value ); }
  public static boolean toBoolean( long value ) { return Conversions.toBoolean( value ); }

  public static boolean isPrimitive( long value ) { return getTag( value ) != TAG_OBJECT; }

  /** typeof of a value, as a string value. */
  public static long typeOfValue( long value ) { return typeOf( value ); }

  public static long fromNumber( double d ) { return fromDouble( d ); }
  public static long fromNumber( long l ) { return normalizeInt( l ); }
  public static long fromLong( long l ) { return normalizeInt( l ); }
  public static long fromFloat( float f ) { return fromDouble( f ); }
  public static long fromByte( byte b ) { return fromInt( b ); }
  public static long fromShort( short s ) { return fromInt( s ); }
  public static long fromChar( char c ) { return fromInt( c ); }
  public static long fromFunction( FunctionObject f ) { return fromObject( f ); }
  public static long box( ScriptObject o ) { return fromObject( o ); }
  public static long box( String s ) { return fromString( s ); }
  public static long box( int i ) { return fromInt( i ); }
  public static long box( double d ) { return fromDouble( d ); }
  public static long box( boolean b ) { return fromBoolean( b ); }
  public static long valueOf( char c ) { return fromInt( c ); }

  public static long valueOf( ScriptObject o ) { return fromObject( o ); }
  public static long valueOf( String s ) { return fromString( s ); }
  public static long valueOf( int i ) { return fromInt( i ); }
  public static long valueOf( double d ) { return fromDouble( d ); }
  public static long valueOf( boolean b ) { return fromBoolean( b ); }
  /** The object as a value; no object gives null. */
  public static long toValue( ScriptObject o ) { return o == null ? NULL : fromObject( o ); }
  public static long toValue( String s ) { return fromString( s ); }
  public static long toValue( boolean b ) { return fromBoolean( b ); }
  public static long toValue( int i ) { return fromInt( i ); }
  public static long wrap( ScriptObject o ) { return fromObject( o ); }
  public static long wrap( String s ) { return fromString( s ); }
}
