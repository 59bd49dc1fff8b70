package net.rim.sdk.rdb;

import java.util.Locale;

/**
 * One entry of a resource database (.rdb): the locale and bundle it comes from and the
 * entry itself, in file (escaped) form.
 */
public class RdbRecord
{
  private Locale _locale;
  private String _bundle;
  private String _key;
  /**
   * Either a String or a Vector of Strings, still escaped as in the file.
   */
  private Object _text;
  /**
   * The version may be negative and may have been written in decimal or 0x hex.
   */
  private long _version;
  private String _comments;

  public RdbRecord( Locale locale, String bundle, String key, Object text, long version, String comments )
  {
    _locale = locale;
    _bundle = bundle;
    _key = key;
    _text = text;
    _version = version;
    _comments = comments;
  }

  public Locale getLocale()
  {
    return _locale;
  }

  public String getBundle()
  {
    return _bundle;
  }

  public String getKey()
  {
    return _key;
  }

  /**
   * The value: a String, or a Vector of Strings for a list.
   */
  public Object getText()
  {
    return _text;
  }

  public long getVersion()
  {
    return _version;
  }

  /**
   * The comment written with the entry, or null.
   */
  public String getComments()
  {
    return _comments;
  }

  /**
   * The description of the entry: the text of its comment.
   */
  public String getDescription()
  {
    return _comments;
  }
}
