package net.rim.sdk.text;

import net.rim.sdk.util.TextUtil;

/**
 * The \\uXXXX escapes of resource text, under the names the key-map files use (the work is
 * done by TextUtil).
 */
public class EscapeConverter
{
  public static String escapedToUnicode( String s )
  {
    return TextUtil.toUnicode( s );
  }

  /**
   * useUpperCase sets the case of the hex digits only; characters from space to '~' are never
   * escaped.
   */
  public static String unicodeToEscaped( String s, boolean useUpperCase )
  {
    return TextUtil.fromUnicode( s, useUpperCase );
  }
}
