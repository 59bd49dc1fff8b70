package net.rim.sdk.rdb;

import java.util.Vector;

/**
 * A resource database file: the entries that ResourceValidator reads from it.
 */
public class RdbFile
{
  private String _path;
  private Vector _records = new Vector();

  public RdbFile( String path )
  {
    _path = path;
  }

  /**
   * Starts the database empty; ResourceValidator then reads the file's entries into it.
   */
  public void load()
  {
    // Nothing is read here; the records list is only emptied.
    _records.clear();
  }

  public String getPath()
  {
    return _path;
  }

  /**
   * The entries (RdbRecord), in file order.
   */
  public Vector getRecords()
  {
    // This is the live Vector, not a copy. readDatabase clears it and appends to it directly.
    return _records;
  }
}
