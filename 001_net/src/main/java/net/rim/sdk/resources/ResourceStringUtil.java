package net.rim.sdk.resources;

import net.rim.sdk.util.TextUtil;

/**
 * The \\uXXXX escapes of resource text, under the name the key-map bundle uses (the work is
 * done by TextUtil).
 */
public class ResourceStringUtil
{
  public static String escapedToUnicode( String s )
  {
    // Takes text in file form, as ResourceId and RdbRecord hold it.
    return TextUtil.toUnicode( s );
  }
}
