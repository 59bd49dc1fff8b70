package net.rim.sdk.util;

import java.util.Locale;

/**
 * Text helpers of the resource tools: the \\uXXXX escapes that resource files use for
 * characters outside ASCII, locale names such as "fr_CA", and comment text.
 */
public class TextUtil
{
  /**
   * Turns the \\uXXXX escapes of file text into the characters they stand for.
   */
  public static String toUnicode( String s )
  {
    if ( s == null || s.indexOf( "\\u" ) == -1 )
      return s;
    StringBuffer sb = new StringBuffer( s.length() );
    for ( int i = 0; i < s.length(); i++ )
    {
      char c = s.charAt( i );
      if ( c == '\\' && i + 1 < s.length() && s.charAt( i + 1 ) == '\\' )
      {
        // an escaped backslash stays as it is, so "\\u0041" is not taken for an escape
        sb.append( "\\\\" );
        i++;
      }
      else if ( c == '\\' && i + 1 < s.length() && s.charAt( i + 1 ) == 'u' && isHex( s, i + 2 ) )
      {
        sb.append( (char) Integer.parseInt( s.substring( i + 2, i + 6 ), 16 ) );
        // Five here plus the loop's own step pass the backslash, the 'u' and the four digits.
        i += 5;
      }
      else
        sb.append( c );
    }
    return sb.toString();
  }

  private static boolean isHex( String s, int start )
  {
    if ( start + 4 > s.length() )
      return false;
    for ( int i = start; i < start + 4; i++ )
      if ( Character.digit( s.charAt( i ), 16 ) < 0 )
        return false;
    return true;
  }

  /**
   * Writes the characters outside printable ASCII as \\uXXXX (upper-case hex digits).
   */
  public static String fromUnicode( String s )
  {
    return fromUnicode( s, true );
  }

  public static String fromUnicode( String s, boolean upperCase )
  {
    if ( s == null )
      return null;
    StringBuffer sb = new StringBuffer( s.length() );
    for ( int i = 0; i < s.length(); i++ )
    {
      char c = s.charAt( i );
      if ( c >= 0x20 && c < 0x7f )
        sb.append( c );
      else
      {
        String hex = Integer.toHexString( c );
        sb.append( "\\u" );
        // Pads to four digits. A char never needs more than four, so no digits are cut.
        for ( int j = hex.length(); j < 4; j++ )
          sb.append( '0' );
        sb.append( upperCase ? hex.toUpperCase() : hex );
      }
    }
    return sb.toString();
  }

  /**
   * "fr_CA" gives Locale("fr", "CA"); "" gives the root locale; "fr__X" gives a variant with no
   * country.
   */
  public static Locale parseLocale( String text )
  {
    if ( text == null )
      return null;
    // A limit of 3 keeps later underscores in the variant. An empty name gives one empty part,
    // which is the root locale.
    String[] parts = text.split( "_", 3 );
    String lang = parts.length > 0 ? parts[ 0 ] : "";
    String country = parts.length > 1 ? parts[ 1 ] : "";
    String variant = parts.length > 2 ? parts[ 2 ] : "";
    return new Locale( lang, country, variant );
  }

  /**
   * Strips the comment marks from comment text: the opening and closing marks, the leading
   * star of each line and blank lines. The lines that are left are joined by newlines.
   */
  public static String formatComment( StringBuffer comment )
  {
    String text = comment.toString().trim();
    if ( text.startsWith( "/**" ) )
      text = text.substring( 3 );
    else if ( text.startsWith( "/*" ) || text.startsWith( "//" ) )
      text = text.substring( 2 );
    if ( text.endsWith( "*/" ) )
      text = text.substring( 0, text.length() - 2 );
    StringBuffer sb = new StringBuffer();
    // Each of the three line-end conventions ends a line.
    String[] lines = text.split( "\r\n|\r|\n" );
    for ( int i = 0; i < lines.length; i++ )
    {
      String line = lines[ i ].trim();
      // Each line loses one leading "//" or "*", so " * text" gives "text".
      if ( line.startsWith( "//" ) )
        line = line.substring( 2 ).trim();
      else if ( line.startsWith( "*" ) )
        line = line.substring( 1 ).trim();
      if ( line.length() == 0 )
        continue;
      if ( sb.length() > 0 )
        sb.append( '\n' );
      sb.append( line );
    }
    return sb.toString();
  }
}
