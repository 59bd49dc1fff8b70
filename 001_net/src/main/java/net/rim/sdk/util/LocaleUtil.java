package net.rim.sdk.util;

import java.util.Locale;

/**
 * The locale of a locale name such as "fr_CA" (TextUtil.parseLocale under the name the
 * workspace model uses).
 */
public class LocaleUtil
{
  /**
   * Null gives null; underscores after the second stay in the variant, so "a_b_c_d" gives variant
   * "c_d".
   */
  public static Locale getLocale( String text )
  {
    return TextUtil.parseLocale( text );
  }
}
