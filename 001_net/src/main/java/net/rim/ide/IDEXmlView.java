/*
 * Colours XML markup, or javadoc text when the javaDoc flag is set, in a Swing text view. Before
 * drawing a run, scanTagState rescans the text just before it to learn whether the run starts
 * inside a tag, a quoted string or a comment. drawUnselectedText then walks the run token by
 * token, changing colour and updating that ScanState at '<', '>', quotes and '!--'. Outside tags,
 * an '@' word found in knownTags gets the XML colour and an unknown one gets the error colour.
 */
package net.rim.ide;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Hashtable;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Segment;
import javax.swing.text.Utilities;

class 
IDEXmlView
	extends  IDEView
{
	private boolean javaDoc;

	//-----------------------------------------------------------
	// Known javadoc tag names
	
	private String[] 	tagNames = 
	{
	    "author", 		"deprecated", 	"exception",    "link",            "param",
	    "internal", 	"return", 		"see",          "since",           "throws",
	    "version", 		"category"
	};
	
	/**
	 * Maps each entry of tagNames to itself, filled in the constructor, so a tag word can be
	 * tested with one hash lookup.
	 */
	private Hashtable 	knownTags;

	//-----------------------------------------------------------
	// Constructor, etc.

	IDEXmlView( Element anElement )
	{
		// Defaults to plain XML mode.
		this( anElement, false );
	}

	IDEXmlView( Element anElement, boolean javaDoc )
	{
		super( anElement );
		this.javaDoc = javaDoc;
		knownTags = new Hashtable();
		for( int i = 0; i < tagNames.length; i++ )
			knownTags.put( tagNames[ i ], tagNames[ i ] );
	}

	//-----------------------------------------------------------
	// Methods that do syntax-specific work for this view

	private String 
	readTagToken( char[] c, int start, int left )
	{
		// Returns the text from this '<' through the first '>', or null if another '<' comes first
		// or left runs out; for "<a>" with left 3 it returns "<a>".
		char ch = c[ start ];
		if( ch != '<' )
			return null;
		int end = start + 1;
		ch = c[ end ];
		while( --left != 0 ) 
		{
			if( ch == '>' ) 
			{
				String text = new String( c, start, end - start + 1 );
				return text;
			}
			if( ch == '<' )
				return null;
			end++;
			ch = c[ end ];
		}
		return null;  // if we get here, overpeak
	}
	
	static class 
	ScanState
	{
		public boolean 	inTag;
		public boolean 	inComment;
		public boolean 	inString;
	};
	
	//  Are the two characters at i in ca '-', '-' ?
	private static boolean 
	isDashPairAt( char[] ca, int i )
	{
		try
		{
			// An index past either end of the array throws and is caught, giving false, so callers
			// can test i - 2 or i + 2 near the edges.
			return ca[ i ] == '-' && ca[ i + 1 ] == '-';
		}
		catch ( Throwable alpha )
		{
			return false;
		}
	}
	
	private ScanState 
	scanTagState( IDE ide, Document document, int position, Segment temp )
	{
		ScanState info = new ScanState();
		try
		{
			// XML mode scans back the IDE's back-scan size, clamped at 0. Javadoc mode scans
			// nothing, so the run starts outside any tag.
			int start = position - ( javaDoc ? 0 : ide.getSyntaxBackScanSize() );
			if( start < 0 )
				start = 0;
			
			document.getText( start, position - start, temp );
			
			char[] ca = temp.array;
			int end = temp.offset + temp.count;
			for( int i = temp.offset; i < end; i++ ) 
			{
				char c = ca[ i ];
				// A backslash itself changes no state, but the character after it is still
				// examined.
				if( c == '\\' )
					continue;
				if( info.inString )
				{
					// A newline also ends a string, so an unclosed quote does not carry past its
					// line.
					if( c == '"' || c == '\n' )
						info.inString = false;
				}
				else if( c == '"' )
					info.inString = true;
				else if( c == '<' )
				{
					info.inTag = true;
					// For "<!--", the '-' characters sit at i + 2 and i + 3, which isDashPairAt
					// checks.
					if( isDashPairAt( ca, i + 2 ) )
						info.inComment = true;
				}
				else if( c == '>' )
				{
					info.inTag = false;
					// For "-->", the dashes sit at i - 2 and i - 1.
					if( isDashPairAt( ca, i - 2 ) )
						info.inComment = false;
				}
			}
		}
		catch( Throwable e )
		{
			Util.reportException( e );
		}
		return info;
	}
	
	
	/**
	 * Draws one token at a time, advancing x by each token's width. It returns the x where the run ends
	 * (as PlainView expects), or
	 * 0 after reporting an error.
	 */
	protected int drawUnselectedText( Graphics g, int x, int y, int p0,
	int p1 ) throws BadLocationException
	{
		try
		{
			Document document = getDocument();
			ScanState info = scanTagState( ide, document, p0, drawSegment );
	
			// Counts the characters consumed so far in this run.
			processedCount = 0;
			document.getText( p0, p1 - p0, textSegment );
			int len = p1 - p0;
			int totalDrawn = 0;
			// Each pass draws one token of size characters, then moves i, offset and left on by
			// that size.
			for( int i = 0, size = len, left = size, offset = textSegment.offset;
			i < len; i += size, processedCount += size, offset += size, left -= size ) 
			{
				char c0 = textSegment.array[ offset ];
				// Past the run's end, c1 and c2 are 0, so the '!--' lookahead never reads beyond
				// the run.
				char c1 = ( left >= 2 ? textSegment.array[ offset + 1 ] : 0 );
				char c2 = ( left >= 3 ? textSegment.array[ offset + 2 ] : 0 );
				size = 1; // i.e. assume token size is 1
	
				Color color = null;
				if( !info.inTag ) 
				{
					color = ( javaDoc ? ide.getJavadocColor() : ide.getPlainColor() );
					if( c0 == '<' ) 
					{
						info.inTag = true;
						color = ide.getXmlColor();
					}
					else if( c0 == '@' )
					{
						size = 1;
						IDEView.WordToken wi = readWordAt( textSegment.array, offset + 1 );
						if( wi != null ) 
						{
							String tag = wi.text;
							// Covers the '@' plus the word after it; for "@param", readWordAt at
							// 'p' gives tailLength 5, so size is 6.
							size = wi.tailLength + 1;
							if( knownTags.get( tag ) != null )
								color = ide.getXmlColor();
							else
								color = ide.getErrorColor();
						}
					}
				}
				else if( info.inString ) 
				{
					// Plain characters inside a string until ending quote char
					size = skipQuotedRun( '"', textSegment.array, offset, left );
					color = ide.getLiteralColor();
					// The string body through its closing quote is drawn as one literal token, and
					// the state then leaves the string.
					info.inString = false;
				}
				else if( info.inComment )
				{
					size = skipXmlComment( textSegment.array, offset, left );
					color = ide.getCommentColor();
					info.inComment = false;
				}
				else if( c0 == '>' ) 
				{
					info = new ScanState();  // end of tag
					size = 1;
					color = ide.getXmlColor();
				}
				else if( c0 == '"' )
				{
					info.inString = true;
					size = 1;
					color = ide.getLiteralColor();
				}
				else if( c0 == '!' && c1 == '-' && c2 == '-' )
				{
					info.inComment = true;
					// The second dash is left for the inComment branch, which measures up to the
					// closing '--'.
					size = 2;   // step past the '!' and the first dash
					color = ide.getCommentColor();
				}
				else
				{
					size = 1;
					color = ide.getXmlColor();
				}
				
				g.setColor( color );
				drawSegment.array = textSegment.array;
				drawSegment.offset = offset;
				// The count is clamped so a token never draws past the run's remaining characters.
				drawSegment.count = ( size > left ? left : size );
				Utilities.drawTabbedText( drawSegment, x, y, g, this, 0 );
				int drawn = Utilities.getTabbedTextWidth( drawSegment, g
				.getFontMetrics( g.getFont() ), x, this, 0 );
				x += drawn;
				totalDrawn += drawn;
			}
			return x;
		}
		catch( Throwable e ) 
		{
			Util.reportException( e );
		}
		// Reached only after an error has been reported.
		return 0;
	}

};
