/*
 * Works as a scanner with one character of lookahead: peek buffers a character, next consumes it
 * and counts lines, and the token readers are built on these two. readBundle drives them for a
 * header or locale file into the ResourceCompiler part selected before the call, and readDatabase
 * does the same for .rdb entries. Block comments met while skipping space wait in _comment until
 * takeComment gives them to the next key. Each validate call makes a fresh instance, so neither
 * lookahead nor comment carries over between files.
 */
package net.rim.sdk.resources;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import net.rim.sdk.AbstractCompiler;
import net.rim.sdk.SourceParseException;
import net.rim.sdk.rdb.RdbFile;
import net.rim.sdk.util.TextUtil;

/**
 * Reads the text of a resource file into a ResourceCompiler, or of a resource database into an
 * RdbFile, and stops at the first error with the file and line.
 * <pre>
 * header (.rrh):   package com.acme.hello;  originalLocale en;  dndTemplateString="...";
 *                  KEY#0=id;
 * locale (.rrc):   KEY#version="value";     KEY#version={ "one", "two", };
 * database (.rdb): locale#bundle#KEY#version="value";
 * </pre>
 * A block comment written before a key is kept as the key's comment.  Versions are decimal
 * or 0x hex and may be negative.  Strings keep their escapes (file form).
 */
public class ResourceValidator extends AbstractCompiler
{
  private Reader _in;
  /**
   * Holds the one buffered character; -2 means nothing is buffered, since -1 already means end of
   * file from Reader.read.
   */
  private int _peek = -2;
  private String _comment;

  private ResourceValidator( Reader reader, String path )
  {
    super( reader, path, path == null ? null : new File( path ).getName() );
    _in = reader;
  }

  /**
   * Reads a header or locale file into the part of the compiler that is selected.  With
   * strict set, a locale file may only hold keys of the header.
   */
  public static void validate( ResourceCompiler compiler, Reader reader, String path, boolean strict )
    throws SourceParseException, IOException
  {
    new ResourceValidator( reader, path ).readBundle( compiler, strict );
  }

  /**
   * Reads a resource database: each entry is prefixed by its locale and bundle name.
   */
  public static void validate( RdbFile db, Reader reader, String path, boolean strict, boolean isDatabase )
    throws SourceParseException, IOException
  {
    new ResourceValidator( reader, path ).readDatabase( db );
  }

  private void readBundle( ResourceCompiler c, boolean strict ) throws SourceParseException, IOException
  {
    // The part is fixed before reading: only with the header selected are package, originalLocale
    // and dndTemplateString recognised and keys given ids; in a locale file those words are read
    // as ordinary keys.
    boolean header = c.isRootSelected();
    // Emptying the part first makes a reread file replace what was read before rather than merge
    // with it.
    c.clearSelected();
    Hashtable seen = new Hashtable();
    while ( true )
    {
      skipSpace();
      if ( peek() == -1 )
        break;
      int line = _line;
      String word = readName();
      if ( header && word.equals( "package" ) )
      {
        skipSpace();
        c.setPackageName( readUntil( ';' ).trim() );
        continue;
      }
      if ( header && word.equals( "originalLocale" ) )
      {
        skipSpace();
        c.setOriginalLocale( readUntil( ';' ).trim() );
        continue;
      }
      if ( header && word.equals( "dndTemplateString" ) )
      {
        expect( '=' );
        c.setHeaderValue( readString() );
        expect( ';' );
        continue;
      }
      // Taken after the name, so the comment is the last block comment before the key; a comment
      // written later, within the entry, is held for the next key.
      String comment = takeComment();
      expect( '#' );
      long version = readNumber();
      expect( '=' );
      if ( seen.put( word, word ) != null )
        error( "duplicate key " + word );
      if ( header )
      {
        // The id is read as a long and narrowed to int; isIdUsed compares it only with keys
        // already added from this file, since the items were cleared above.
        int id = (int) readNumber();
        expect( ';' );
        if ( c.isIdUsed( id ) )
          error( "duplicate id " + id + " for key " + word );
        c.addItem( new ResourceHeaderItem( word, id, version, comment ) );
      }
      else
      {
        Object value = readValue();
        expect( ';' );
        if ( strict && c.getItem( word ) == null )
        {
          // The line is reset to where the key began so that the message points at the key, not at
          // the end of its value.
          _line = line;
          error( "key " + word + " is not defined in " + new File( c.getHeaderPath() ).getName() );
        }
        c.addEntry( new ResourceEntry( word, value, version, comment, line ) );
      }
    }
  }

  private void readDatabase( RdbFile db ) throws SourceParseException, IOException
  {
    db.getRecords().clear();
    while ( true )
    {
      skipSpace();
      if ( peek() == -1 )
        break;
      // Locale and bundle are the trimmed text before the first and second hash:
      // en#Hello#KEY#3="hi"; gives the locale parsed from en, bundle Hello, key KEY and version 3.
      Locale locale = TextUtil.parseLocale( readUntil( '#' ).trim() );
      String bundle = readUntil( '#' ).trim();
      skipSpace();
      String comment = takeComment();
      String key = readName();
      expect( '#' );
      long version = readNumber();
      expect( '=' );
      Object value = readValue();
      expect( ';' );
      db.getRecords().add( new net.rim.sdk.rdb.RdbRecord( locale, bundle, key, value, version, comment ) );
    }
  }

  // ---- characters -------------------------------------------------------------------------

  private int peek() throws IOException
  {
    if ( _peek == -2 )
      _peek = _in.read();
    return _peek;
  }

  private int next() throws IOException
  {
    int c = peek();
    _peek = -2;
    if ( c == '\n' )
      _line++;
    return c;
  }

  /**
   * Skips white space and comments; the last block comment is kept for the next key.
   */
  private void skipSpace() throws IOException, SourceParseException
  {
    while ( true )
    {
      int c = peek();
      if ( c == -1 )
        return;
      if ( Character.isWhitespace( (char) c ) )
      {
        next();
        continue;
      }
      // A slash starts a comment; any other character ends the skip and is left for the caller.
      if ( c != '/' )
        return;
      next();
      int d = next();
      StringBuffer sb = new StringBuffer();
      if ( d == '/' )
      {
        // A line comment stops before the line break, which the whitespace branch then consumes,
        // and it is never kept as a key's comment.
        while ( peek() != -1 && peek() != '\n' && peek() != '\r' )
          next();
      }
      else if ( d == '*' )
      {
        sb.append( "/*" );
        int prev = 0;
        while ( true )
        {
          int e = next();
          if ( e == -1 )
            error( "unterminated comment" );
          sb.append( (char) e );
          if ( prev == '*' && e == '/' )
            break;
          prev = e;
        }
        _comment = sb.toString();
      }
      else
        error( "unexpected character '/'" );
    }
  }

  private String takeComment()
  {
    String c = _comment;
    _comment = null;
    return c;
  }

  private String readName() throws IOException, SourceParseException
  {
    StringBuffer sb = new StringBuffer();
    // Dots are allowed so that a dotted key such as a.b reads as one name; the name stops at any
    // other character, including space or a hash.
    while ( peek() != -1 && ( Character.isJavaIdentifierPart( (char) peek() ) || peek() == '.' ) )
      sb.append( (char) next() );
    if ( sb.length() == 0 )
      error( peek() == -1 ? "unexpected end of file" : "expected a key, found '" + (char) peek() + "'" );
    return sb.toString();
  }

  private String readUntil( char end ) throws IOException, SourceParseException
  {
    StringBuffer sb = new StringBuffer();
    while ( true )
    {
      int c = next();
      if ( c == -1 )
        error( "expected '" + end + "'" );
      if ( c == end )
        return sb.toString();
      sb.append( (char) c );
    }
  }

  private void expect( char ch ) throws IOException, SourceParseException
  {
    skipSpace();
    int c = peek();
    if ( c != ch )
      error( "expected '" + ch + "', found " + ( c == -1 ? "end of file" : "'" + (char) c + "'" ) );
    next();
  }

  private long readNumber() throws IOException, SourceParseException
  {
    skipSpace();
    StringBuffer sb = new StringBuffer();
    // Letters are taken so the x prefix and hex digits fit, but a minus is accepted only first:
    // -0x1F gives 31, negated to -31, while 1-2 fails to parse and is reported as a bad number.
    while ( peek() != -1 && ( Character.isLetterOrDigit( (char) peek() ) || peek() == '-' ) )
      sb.append( (char) next() );
    String s = sb.toString();
    boolean neg = s.startsWith( "-" );
    if ( neg )
      s = s.substring( 1 );
    try
    {
      long v;
      if ( s.startsWith( "0x" ) || s.startsWith( "0X" ) )
        v = Long.parseLong( s.substring( 2 ), 16 );
      else
        v = Long.parseLong( s );
      return neg ? -v : v;
    }
    catch ( NumberFormatException e )
    {
      error( "bad number '" + sb + "'" );
      return 0;
    }
  }

  private String readString() throws IOException, SourceParseException
  {
    skipSpace();
    if ( peek() != '"' )
      error( "expected a string" );
    next();
    StringBuffer sb = new StringBuffer();
    while ( true )
    {
      int c = next();
      if ( c == -1 || c == '\n' )
        error( "unterminated string" );
      if ( c == '"' )
        return sb.toString();
      sb.append( (char) c );
      // A backslash and the character after it are both kept, so an escaped quote does not end the
      // string: "a\"b" is returned as a\"b in file form.
      if ( c == '\\' )
      {
        int d = next();
        if ( d == -1 )
          error( "unterminated string" );
        sb.append( (char) d );
      }
    }
  }

  private Object readValue() throws IOException, SourceParseException
  {
    skipSpace();
    // Without a brace the value is one String; a brace starts a list that yields a Vector.
    if ( peek() != '{' )
      return readString();
    next();
    Vector values = new Vector();
    while ( true )
    {
      skipSpace();
      if ( peek() == '}' )
      {
        next();
        return values;
      }
      values.add( readString() );
      skipSpace();
      // A comma after the last string is accepted, so { "one", "two", } reads as two strings, and
      // {} gives an empty Vector.
      if ( peek() == ',' )
        next();
      else if ( peek() != '}' )
        error( "expected ',' or '}'" );
    }
  }
}
