package net.rim.sdk.resources;

/**
 * One key of a resource header file (.rrh): the key, its numeric id and the comment written
 * above it (file form).
 */
public class ResourceHeaderItem
{
  private String _key;
  private int _id;
  private long _version;
  private String _comment;

  /**
   * Package-private; built while a header is read.
   */
  ResourceHeaderItem( String key, int id, long version, String comment )
  {
    _key = key;
    _id = id;
    // For "KEY#0=5;", the version is 0 and the id is 5.
    _version = version;
    _comment = comment;
  }

  public String getKey()
  {
    return _key;
  }

  public int getId()
  {
    return _id;
  }

  public long getVersion()
  {
    return _version;
  }

  /**
   * A header key has no value of its own; the values are in the locale files.
   */
  public Object getValue()
  {
    // Always null for a header key.
    return null;
  }

  /**
   * The comment written above the key, or null.
   */
  public String getDetail()
  {
    return _comment;
  }
}
