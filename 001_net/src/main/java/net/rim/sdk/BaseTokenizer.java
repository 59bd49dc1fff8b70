package net.rim.sdk;

import java.io.Reader;

/**
 * The BaseTokenizer is a generic baseclass for specialized tokenizers.
 */
public abstract class BaseTokenizer
{
  /**
   * No debugging.
   */
  public static final int LEVEL_NONE = 0;
  /**
   * Debugging at error level.
   */
  public static final int LEVEL_ERROR = 1;
  /**
   * Debugging at warning level.
   */
  public static final int LEVEL_WARN = 2;
  /**
   * Debugging at info level.
   */
  public static final int LEVEL_INFO = 3;
  /**
   * Debugging at debug level.
   */
  public static final int LEVEL_DEBUG = 5;
  /**
   * Specifies whether debugging is enabled.
   */
  public static boolean debugEnabled = false;

  /**
   * Debugging level.
   */
  public static int verbosity = LEVEL_DEBUG;

  /**
   * Underlying stream handler.
   */
  private Reader reader;
  /**
   * Name of the file/stream being processed.
   */
  private String path;
  /**
   * Short name of the file/stream being processed.
   */
  private String name;
  /**
   * Current line being parsed.
   */
  protected int currentLine;

  /**
   * Construct a new BaseTokenizer to process a particular stream.
   * @param r        Specifies the stream to process.
   * @param streamPath   Specifies the path of the stream.
   * @param streamName   Specifies the name for the stream.
   */
  protected BaseTokenizer( Reader r, String streamPath, String streamName )
  {
    // Lines are counted from 1, and every thrown SourceParseException carries this counter.
    currentLine = 1;
    reader = r;
    path = streamPath;
    name = streamName;
  }

  /**
   * Throw a tokenizer exception at the present location.
   * @param   code       Specifies the type of error to signal.
   * @exception SourceParseException   Always throw the exception.
   */
  protected void throwError( int code ) throws SourceParseException
  {
    throw new SourceParseException( path, name, currentLine, code, null );
  }

  /**
   * Throw a tokenizer exception with custom message at the present location.
   * @param   message        Specifies the text of the message.
   * @exception SourceParseException   Always throw the exception.
   */
  protected void throwMessage( String message ) throws SourceParseException
  {
    // Unlike throwError, this passes a fixed code together with the given message; throwError
    // passes a null message.
    throw new SourceParseException( path, name, currentLine, -2147483646, message );
  }

  /**
   * Get the short name of the file/stream.
   * @return      The short name.
   */
  public String getName()
  {
    return name;
  }

  /**
   * Get the path to the file/stream.
   * @return      The full path.
   */
  public String getPath()
  {
    return path;
  }

  /**
   * Get the underlying stream reader.
   * @return      The stream reader being used by this tokenizer.
   */
  protected Reader getReader()
  {
    return reader;
  }

  /**
   * Debug at the specified verbosity level.
   * @param level    Specifies the verbosity level.
   * @param msg        Specifies the message to display.
   */
  protected void logAt( int level, String msg )
  {
    // debugEnabled and verbosity are static, so they apply to every tokenizer. With the default
    // verbosity of LEVEL_DEBUG (5), all levels print once debugging is enabled.
    if( debugEnabled && level <= verbosity )
      System.out.println( msg );
  }

  /**
   * Debug at the debug level.
   * @param msg        Specifies the message to display.
   */
  protected void logDebug( String msg )
  {
    // This ignores verbosity entirely, unlike logAt and logToken.
    if( debugEnabled )
      System.out.println( msg );
  }

  /**
   * Debug a token value.
   * @param msg        Specifies a description of the token.
   */
  protected void logToken( String msg )
  {
    // This needs verbosity of at least 5; lowering it to LEVEL_INFO (3) silences token output.
    if( debugEnabled && verbosity >= LEVEL_DEBUG )
    {
      System.out.print( "tok=" );//$NON-NLS-1$
      System.out.println( msg );
    }
  }
}
