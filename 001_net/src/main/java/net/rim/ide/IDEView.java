package net.rim.ide;

import java.util.Hashtable;

import javax.swing.text.Element;
import javax.swing.text.PlainView;
import javax.swing.text.Segment;

/**
 * PlainView base with scanning helpers for syntax-coloring subclasses. left always counts
 * characters from start to the end of the run.
 */
class 
IDEView
	extends PlainView
{
	protected Segment 		textSegment;
	protected Segment 		drawSegment;
	protected Hashtable 	keywords;
	protected IDE 			ide = IDE.instance;
	protected int 			processedCount;

	IDEView( Element anElement )
	{
		super( anElement );
		textSegment = new Segment();
		drawSegment = new Segment();
	}

	//---------------------------------------------------------------------------
	// Text-scanning helpers used by our overrides

	// Returns length of run up to the end of a /*..*/ block comment
	protected int 
	skipBlockComment( char[] c, int start, int left )
	{
		int end = start;
		while( left >= 2 )
		{
			if( c[ end ] == '*' && c[ end + 1 ] == '/' )
				return end - start + 2;
			end++; 
			left--;
		}
		return end - start + 1;
	}

	// Returns length of run up to the closing -- of an XML comment
	protected int 
	skipXmlComment( char[] c, int start, int left )
	{
		// On a match the length stops after "--", leaving '>' for the caller. With no match it
		// returns left - 1, e.g. 5 for left 6.
		int end = start;
		while( left >= 3 )
		{
			if( c[ end ] == '-' && c[ end + 1 ] == '-' && c[ end + 2 ] == '>' )
				return end - start + 2;
			end++; 
			left--;
		}
		return end - start + 1;
	}

	// Returns length of C/C++ literal string at c[start].  Left is how many
	// chars are left in c beginning at start, including char at start.
	protected int 
	skipStringAt( char[] c, int start, int left )
	{
		return skipQuotedRun( c[ start ], c, start, left );
	}

	// Returns the length of a quotemarked run (i.e. XML attribute or Java
	// string literal) in c, starting at c with the specified quote character
	protected int 
	skipQuotedRun( char quoteChar, char[] c, int start, int left )
	{
		// c[start] is the opening quote. A backslash skips the next char. For `"a\"b"` with left 6
		// it returns 6, including the closing quote. Unterminated runs return left.
		int end = start;
		while( --left > 0 ) 
		{
			end++;
			if( c[ end ] == '\\' ) 
			{
				if( --left > 0 )
					end++;
			}
			else if( c[ end ] == quoteChar )
				break;
		}
		return end - start + 1;
	}

	/**
	 * text is the whole identifier around pos. tailLength counts only from pos to its end.
	 */
	class WordToken
	{
		public int 		tailLength;
		public String 	text;

		WordToken( char[] c, int pos, int start, int end )
		{
			tailLength = end - pos;
			text = new String( c, start, end - start );
		}
	}

	/**
	 * Extends both ways across identifier characters. It is bounded by the whole array, not by any
	 * segment.
	 */
	protected WordToken readWordAt( char[] c, int pos )
	{
		if( !Character.isJavaIdentifierPart( c[ pos ] ) )
			return null;
		int end = pos + 1;
		while( end < c.length && Character.isJavaIdentifierPart( c[ end ] ) )
			end++;
		int start = pos;
		while( start > 0 && Character.isJavaIdentifierPart( c[ start - 1 ] ) )
			--start;
		return new WordToken( c, pos, start, end );
	}

	/**
	 * Allows 1 to 16 characters, at most 64 bits. Character.isDigit also accepts non-ASCII digits.
	 */
	protected void 
	validateHexDigits( String s )
		throws NumberFormatException
	{
		int len = s.length();
		if( len < 1 || len > 16 )
			throw new NumberFormatException();
		for( int i = 0; i < len; i++ )
		{
			char c = s.charAt( i );
			if( !Character.isDigit( c ) ) 
			{
				c = Character.toUpperCase( c );
				if( c < 'A' || c > 'F' )
					throw new NumberFormatException();
			}
		}
	}

};
