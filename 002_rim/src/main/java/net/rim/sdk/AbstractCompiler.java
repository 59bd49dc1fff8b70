package net.rim.sdk;

import java.io.Reader;
import java.util.Vector;

public abstract class AbstractCompiler
{
  /**
   * A convenience for compilers that keep no lists of files or temporary
   * directories; both lists are left out.
   */
  protected AbstractCompiler(Reader reader, String path, String name)
  {
    this(reader, path, name, null, null);
  }

  /**
   * This provides a common base constructor for all compilers which read
   * files.  The file list and temporary directory list may be null.
   */
  protected AbstractCompiler(Reader reader, String path, String name,
    Vector fileList, Vector tmpList)
  {
    _reader = reader;
    _path = path;
    _name = name;
    _files = fileList;
    _tmpDirs = tmpList;
  }

  public void addFile(String file)
  {
    // Without a file list, added files are silently dropped rather than failing.
    if (_files == null)
      return;
    _files.add(file);
  }

  public void addTmpDir(String file)
  {
    // Without a temporary directory list, added directories are silently dropped.
    if (_tmpDirs == null)
      return;
    _tmpDirs.add(file);
  }

  /**
   * Throws a compiler exception of the supplied subtype.
   */
  protected void error(int subtype) throws SourceParseException
  {
    // The exception records the current _line, so it must be kept up to date while reading for
    // errors to point at the right place.
    throw new SourceParseException(_path, _name, _line, subtype, null);
  }

  /**
   * Throws a compiler exception carrying the supplied message.
   */
  protected void error(String msg) throws SourceParseException
  {
    // The subtype -2147483646 marks a message-carrying error, where error(int) passes a null
    // message instead.
    throw new SourceParseException(_path, _name, _line, -2147483646, msg);
  }

  /**
   * Returns the name given to this compiler.
   *
   * @return The name given to this compiler.
   */
  public String getName()
  {
    return _name;
  }

  /**
   * Returns the path given to this compiler.
   *
   * @return The path given to this compiler.
   */
  public String getPath()
  {
    return _path;
  }

  /**
   * Returns the reader in use by this compiler.
   *
   * @return The reader in use by this compiler.
   */
  protected Reader getReader()
  {
    return _reader;
  }

  /**
   * If debugging is enabled and the tracing level is set to or above the
   * supplied level, the message is printed on the console.
   */
  protected void trace(int level, String msg)
  {
    // Lower levels are more severe, so a message prints when its level is at or below ERRORLEVEL;
    // with the default VERBOSE (5), every level from FAILURE (0) up prints.
    if (DEBUG && level <= ERRORLEVEL)
    {
      System.out.println(msg);
    }
  }

  /**
   * If the debugging mode is enabled, the supplied message is printed
   * on the console.
   */
  protected void trace(String msg)
  {
    if (DEBUG)
      System.out.println(msg);
  }

  protected void tracetok(String msg)
  {
    // Token traces print only at the most detailed level, VERBOSE.
    if (DEBUG && ERRORLEVEL >= VERBOSE)
    {
      System.out.print("tok=");
      System.out.println(msg);
    }
  }

   /**
   * The debug field controls whether the output of the tracing
   * messages is enabled in any given class.
   */
  public static boolean DEBUG = false;

  /**
   * The error level controls the level of tracing laid down in any
   * given class, and only takes effect when <code>DEBUG</code> is
   * true.
   */
  public static int ERRORLEVEL = AbstractCompiler.VERBOSE;

  /**
   * Line counting starts at 1, not 0.
   */
  protected int _line = 1;
  private String _path, _name;
  private Reader _reader;
  private Vector _files, _tmpDirs;

  public static final int FAILURE = 0;
  public static final int ERROR = 1;
  public static final int WARNING = 2;
  public static final int INFORMATION = 3;
  public static final int VERBOSE = 5;
}
