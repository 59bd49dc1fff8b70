package net.rim.sdk.resources;

/**
 * One entry of a resource locale file (.rrc): the key, its value (a String, or a Vector of
 * Strings for a list), the version and the comment written above it, in file (escaped) form.
 */
public class ResourceId
{
  private String _key;
  private Object _value;
  private long _version;
  private String _comment;
  /**
   * null until setError is called. addEntry files the entry under errors only when this is set.
   */
  private String _error;
  private int _line;

  /**
   * The value is kept in file form, with escapes unresolved.
   */
  ResourceId( String key, Object value, long version, String comment, int line )
  {
    _key = key;
    _value = value;
    _version = version;
    _comment = comment;
    // The line where the key starts, even when the value spans several lines.
    _line = line;
  }

  public String getKey()
  {
    return _key;
  }

  public Object getValue()
  {
    return _value;
  }

  public long getVersion()
  {
    return _version;
  }

  public String getComment()
  {
    return _comment;
  }

  /**
   * The error found for this entry, or null.
   */
  public String getError()
  {
    return _error;
  }

  void setError( String error )
  {
    _error = error;
  }

  int getLine()
  {
    return _line;
  }
}
