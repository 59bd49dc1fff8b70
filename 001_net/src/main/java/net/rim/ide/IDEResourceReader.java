/*
 * Presents a Vector of String lines as a character Reader so ResourceValidator can read them.
 * Lines are joined with no separator added, so each line must already end with one, as
 * compileLines ensures.
 */
package net.rim.ide;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

class 
IDEResourceReader
extends Reader
{	
	Vector  lines;
	int     lineCount, lineIndex;
	int     charIndex;
	String  currentLine;
	boolean closed;
	
	/**
	 * A null vector leaves an empty list, so the first read returns -1 at once.
	 */
	IDEResourceReader( Vector lines )
	{
		this.lines = new Vector();
		lineCount = 0;
		lineIndex = 0;
		charIndex = 0;
		currentLine = "";
		closed = false;
	
		if( lines == null )
			return;
		this.lines = lines;
		lineCount = this.lines.size();
	}
	
	public void 
	close()
	{
		// The constructor keeps the caller's vector itself rather than a copy, so closing also
		// empties that caller's vector.
		lines.clear();
		closed = true;
	}
	
	public int 
	read( char[] buff, int off, int len )
	throws IOException
	{
		if( closed )
			throw new IOException( "IDEResourceReader is closed. Read cannot be called." );
	
		if( lines.size() == 0 )
			return -1;
		if( ( off > buff.length ) || ( len > buff.length ) || ( buff == null ) || ( buff.length == 0 ) )
			return -1; // Bad arg
		if( len == 0 )
			return 0;
	
		// Copies up to len chars into buff starting at off and returns how many were copied, or -1
		// if none were, as at the end of all lines.
		int read = 0;
		int i = off;
		try
		{
			for( ; i < off + len; i++ )
			{
				read = nextChar();
				if( read == -1 )
					break;
	
				buff[ i ] = (char)read;
			}
		}
		catch ( Throwable ex )
		{
		}
	
		int charsRead = i - off;
		if( charsRead > 0 )
			return charsRead;
	
		return -1;
	}
	
	public boolean
		ready()
	{
	    // Is ready while the line vector is not empty
		return  lines.size() > 0 ;
	}
	
	private String
		nextLine()
	{
		String line = null;
		if( lineIndex >= lineCount )
			return null;
		line = (String)lines.elementAt( lineIndex );
		lineIndex++;
		return line;
	}
	
	private int
		nextChar()
	{
		int length = 0;
		// Empty lines are skipped by recursing, so the lines "" and "ab" yield 'a' then 'b'.
		if( ( currentLine == null ) || ( currentLine.length() == 0 ) || ( charIndex >= currentLine.length() ) )
		{
			currentLine = nextLine();
			charIndex = 0;
			if( currentLine == null )
				return -1;
			if( currentLine.length() == 0 )
				return nextChar();
		}
		char c = currentLine.charAt( charIndex );
		charIndex++;
		return (int)c;
	}
}
