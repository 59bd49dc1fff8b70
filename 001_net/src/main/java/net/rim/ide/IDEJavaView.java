/*
 * Colors Java source a run at a time, like a simple tokenizer. scanCommentState rescans the text
 * before the run to learn whether it starts inside a block or javadoc comment. drawUnselectedText
 * then splits the run into tokens: comments, literals, numbers, identifiers or single characters.
 * It draws each token in its color and moves x by its width.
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

/**
 * Colors Java source: keywords, comments (javadoc comments in the javadoc color), string and
 * character literals and numbers, with the colors the IDE options hold. Whether a run starts inside
 * a block comment is found by rescanning up to getSyntaxBackScanSize characters before it.
 */
class 
IDEJavaView
	extends IDEView
{
	private static final String[] 	keywordNames =
	{
		"abstract",	"boolean",	"break",	"byte",		"case",		"catch",	"char",
		"class",	"const",	"continue",	"default",	"do",		"double",	"else",
		"extends",	"false",	"final",	"finally",	"float",	"for",		"goto",
		"if",		"implements", "import",	"instanceof", "int",	"interface", "long",
		"native",	"new",		"null",		"package",	"private",	"protected", "public",
		"return",	"short",	"static",	"strictfp",	"super",	"switch",	"synchronized",
		"this",		"throw",	"throws",	"transient", "true",	"try",		"void",
		"volatile",	"while"
	};

	IDEJavaView( Element anElement )
	{
		super( anElement );
		// Each name maps to itself; only whether a word is present is checked when coloring
		// identifiers.
		keywords = new Hashtable();
		for( int i = 0; i < keywordNames.length; i++ )
			keywords.put( keywordNames[ i ], keywordNames[ i ] );
	}

	/**
	 * 0 outside comments, 1 inside a block comment, 2 inside a javadoc comment, at position.
	 */
	private int 
	scanCommentState( Document document, int position, Segment temp )
	{
		int state = 0;
		try
		{
			// Clamped to 0 at the document start; a comment opened before this window is not seen.
			int start = position - ide.getSyntaxBackScanSize();
			if( start < 0 )
				start = 0;
			document.getText( start, position - start, temp );
			char[] ca = temp.array;
			int end = temp.offset + temp.count;
			for( int i = temp.offset; i < end; i++ )
			{
				char c = ca[ i ];
				// 0 past the end, so a trailing '/' or '*' can't match a pair.
				char c1 = ( i + 1 < end ? ca[ i + 1 ] : 0 );
				if( state != 0 )
				{
					if( c == '*' && c1 == '/' )
					{
						state = 0;
						i++;
					}
				}
				else if( c == '/' && c1 == '/' )
				{
					while( i < end && ca[ i ] != '\n' )
						i++;
				}
				else if( c == '/' && c1 == '*' )
				{
					state = ( i + 2 < end && ca[ i + 2 ] == '*' ) ? 2 : 1;
					i++;
				}
				else if( c == '"' || c == '\'' )
				{
					int len = skipQuotedRun( c, ca, i, end - i );
					int nl = i;
					while( nl < i + len && ca[ nl ] != '\n' )
						nl++;
					// Stops at a newline inside the literal so an unclosed quote can't hide later
					// lines; i sits on the last skipped character because the loop adds one.
					i = nl < i + len ? nl : i + len - 1;
				}
			}
		}
		catch( Throwable e )
		{
			Util.reportException( e );
		}
		return state;
	}

	/**
	 * Draws one token at a time in its color, advancing x by each token's width. Returns the x
	 * where the run ends, as PlainView expects.
	 */
	protected int drawUnselectedText( Graphics g, int x, int y, int p0,
	int p1 ) throws BadLocationException
	{
		try
		{
			Document document = getDocument();
			// drawSegment is only scratch here; it is refilled for each token before drawing.
			int comment = scanCommentState( document, p0, drawSegment );

			// Offset of the current token within the run; p0 + processedCount is its document
			// position for tab expansion.
			processedCount = 0;
			document.getText( p0, p1 - p0, textSegment );
			int len = p1 - p0;
			for( int i = 0, size = len, left = size, offset = textSegment.offset;
			i < len; i += size, processedCount += size, offset += size, left -= size )
			{
				char[] c = textSegment.array;
				char c0 = c[ offset ];
				char c1 = ( left >= 2 ? c[ offset + 1 ] : 0 );
				size = 1;
				Color color = ide.getPlainColor();
				if( comment != 0 )
				{
					size = skipBlockComment( c, offset, left );
					color = ( comment == 2 ? ide.getJavadocColor() : ide.getCommentColor() );
					if( size <= left && size >= 2 && c[ offset + size - 2 ] == '*' && c[ offset + size - 1 ] == '/' )
						comment = 0;
				}
				else if( c0 == '/' && c1 == '/' )
				{
					// A line comment colors the rest of the run.
					size = left;
					color = ide.getCommentColor();
				}
				else if( c0 == '/' && c1 == '*' )
				{
					comment = ( left >= 3 && c[ offset + 2 ] == '*' ) ? 2 : 1;
					size = 2;
					color = ( comment == 2 ? ide.getJavadocColor() : ide.getCommentColor() );
				}
				else if( c0 == '"' || c0 == '\'' )
				{
					size = skipStringAt( c, offset, left );
					color = ide.getLiteralColor();
				}
				else if( Character.isDigit( c0 ) )
				{
					// Letters and dots are taken in, so "0x1F" and "1.5f" each form one number
					// token.
					while( size < left && ( Character.isLetterOrDigit( c[ offset + size ] ) || c[ offset + size ] == '.' ) )
						size++;
					color = ide.getNumberColor();
				}
				else if( Character.isJavaIdentifierStart( c0 ) )
				{
					while( size < left && Character.isJavaIdentifierPart( c[ offset + size ] ) )
						size++;
					if( keywords.get( new String( c, offset, size ) ) != null )
						color = ide.getKeywordColor();
				}

				g.setColor( color );
				drawSegment.array = c;
				drawSegment.offset = offset;
				// Clamped because a skip helper may report more characters than remain in the run.
				drawSegment.count = ( size > left ? left : size );
				Utilities.drawTabbedText( drawSegment, x, y, g, this, p0 + processedCount );
				int drawn = Utilities.getTabbedTextWidth( drawSegment, g
				.getFontMetrics( g.getFont() ), x, this, p0 + processedCount );
				x += drawn;
			}
			return x;
		}
		catch( Throwable e )
		{
			Util.reportException( e );
		}
		// On an error, the x reached so far is returned so the caller's layout continues.
		return x;
	}
}
