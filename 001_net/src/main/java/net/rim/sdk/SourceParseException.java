package net.rim.sdk;

/**
 * An error found while reading a source file of an SDK tool: the file, the line and the
 * error code or message.
 */
public class SourceParseException extends Exception
{
  /**
   * The error code of an error that is described by its message alone.
   */
  public static final int MESSAGE_ONLY = -2147483646;

  public SourceParseException( String message )
  {
    super( message );
  }

  /**
   * @param path     Path of the file being read.
   * @param name     Short name of the file.
   * @param line     Line the error was found on.
   * @param code     Error code, or MESSAGE_ONLY.
   * @param message  Text of the error; null for a coded error.
   */
  public SourceParseException( String path, String name, int line, int code, String message )
  {
    super( path + ":" + line + ": " + ( code == MESSAGE_ONLY ? message : "error " + code ) );
  }
}
