package net.rim.ide;

import net.rim.ide.core.ObjectCounter;

public class CodeParser {
	public static final int WHITESPACE_NONE                               = 0; //Remove all whitespace
	public static final int WHITESPACE_SINGLE                             = 1; //Condense whitespace to one space where appropriate
	public static final int WHITESPACE_SINGLE_BETWEEN_ALPHANUMERICS       = 2; //Condense whitespace to one space where both tokens adjacent are alphanumeric (like words)
	public static final int WHITESPACE_ALL                                = 3; //Keep all whitespace, tabs become spaces
	private static final int DEFAULT_WHITESPACE_POLICY                    = WHITESPACE_SINGLE_BETWEEN_ALPHANUMERICS;

	private static final String STATEMENT_DELIMITERS                      = ";{";

	public static void main( String[] args ) {
	}

	public void finalize() throws Throwable {
		ObjectCounter.remove( this );
		super.finalize();
	}

	/**
	   Registers the instance with the ObjectCounter
	**/
	CodeParser() {
		ObjectCounter.add( this );
	}



	/**
	   Collect the character following each single quote, treating every quoted literal as one character long
	**/
	public static String readSingleQuoteContents( String line ) {
		StringBuffer sb = new StringBuffer();
		int idx = 0;
		while ( true ) {
			idx = line.indexOf( '\'', idx );
			if ( idx == -1 ) {
				break;
			}
			sb.append( line.charAt( idx + 1 ) );
			// Assumes every literal is exactly quote, char, quote. 'a' 'b' gives "ab". A quote as
			// the last character throws StringIndexOutOfBoundsException.
			idx += 3;
		}
		return sb.toString();
	}

	/**
	   Tokenize all the parameter list of a method declaration so that we have parameter types and names as entries of a Vector
	**/
	public static java.util.Vector readParameters( String line ) {
		java.util.Vector tokens = new java.util.Vector();
		int lbrace = line.indexOf( "(" );
		if ( lbrace == -1 ) {
			return tokens;
		}
		StringBuffer tokenBuffer = new StringBuffer();
		// Starts at 1 for the opening parenthesis already passed. Commas split only at this depth,
		// so "f(a, g(b, c))" yields "a" and " g(b, c)".
		int braceDepth = 1;
		int i;
		char c;
		for ( i = lbrace + 1; i < line.length(); i++ ) {
			c = line.charAt( i );
			if ( c == ',' && braceDepth == 1 ) {
				tokens.addElement( tokenBuffer.toString() );
				tokenBuffer = new StringBuffer();
				continue;
			}
			else if ( c == ')' && --braceDepth == 0 ) {
				break;
			}
			tokenBuffer.append( c );
			if ( c == '(' ) {
				braceDepth++;
			}
			else if ( c == '"' || c == '\'' ) {
				i = readQuotedRest( tokenBuffer, line, i + 1 );
			}
		}
		// A trailing parameter is added only if non-empty, so "f()" returns an empty Vector.
		if ( tokenBuffer.length() > 0 ) {
			tokens.addElement( tokenBuffer.toString() );
		}
		return tokens;
	}

	/**
	 * Returns the index of the closing quote so the caller's i++ moves past it. If unterminated it
	 * returns line.length(), which ends the caller's loop.
	 */
	private static int readQuotedRest( StringBuffer buff, String line, int start ) {
		for ( int i = start; i < line.length(); i++ ) {
			char c = line.charAt( i );
			buff.append( c );
			if ( isUnescapedMatch( line, '"', i ) || isUnescapedMatch( line, '\'', i ) ) {
				return i;
			}
		}
		return line.length();
	}

	/**
	   Get the pure text of a single line of source with the given whitespace policy
	**/
	public static String getPureLine( String s, int whitespacePolicy ) {
		ParseState state = new ParseState( null, 0, whitespacePolicy );
		state.setLine( s );
		return extractPureText( state );
	}
	public static String getPureLine( String s ) {
		return getPureLine( s, DEFAULT_WHITESPACE_POLICY );
	}

	/**
	   Get the pure text of the next lines of source from a FileSource object, returns when a source statement delimiter is found
	**/
	public static String getPureLine( FileSource source, int line, int whitespacePolicy ) {
		ParseState state = new ParseState( source, line, whitespacePolicy );
		return extractPureText( state );
	}

	public static String getPureLine( FileSource source, int line ) {
		return getPureLine( source, line, DEFAULT_WHITESPACE_POLICY );
	}

	private static String extractPureText( ParseState state ) {
		state.setOutput( new StringBuffer() );
		outer:
		while ( state.hasMoreLines() ) {
			// Empty lines are skipped before any character access, because currentChar would throw
			// on them.
			if ( state.getLine().length() == 0 ) {
				state.nextLine();
				continue;
			}
			while ( state.hasMoreChars() ) {
				processChar( state );
				if ( state.isFinished() ) {
					break outer;
				}
				state.advance();
			}
			state.nextLine();
		}
		return state.getOutput().toString();
	}

	private static void processChar( ParseState state ) {
		char c = state.currentChar();
		if ( c == '"' ) {
			readDoubleQuoted( state );
		}
		else if ( c == '\'' ) {
			readSingleQuoted( state );
		}
		else if ( skipBlockComment( state ) ) {
			// state position already moved
		}
		else if ( skipLineComment( state ) ) {
			// state position already moved
		}
		else {
			// a regular character, but might be whitespace or an end-line character, let parse state extend output to include it
			if ( STATEMENT_DELIMITERS.indexOf( c ) >= 0 ) {
				// signals the state to quit
				state.setFinished( true );
			}
			else if ( c == ' ' || c == '\t' ) {
				if ( state.shouldKeepSpace() ) {
					c = ' ';
				}
				else {
					// Returns without appending. The caller still advances, so the blank is
					// consumed.
					return;
				}
			}
			state.getOutput().append( c );
		}
	}

	private static boolean skipBlockComment( ParseState state ) {
		String line = state.getLine();
		if ( state.getPosition() + 1 >= line.length() ) {
			return false;
		}
		if ( line.charAt( state.getPosition() ) != '/' ) {
			return false;
		}
		if ( line.charAt( state.getPosition() + 1 ) != '*' ) {
			return false;
		}
		int blockEnd;
		while ( true ) {
			blockEnd = line.indexOf( "*/", state.getPosition() );
			if ( blockEnd != -1 ) {
				break;
			}
			// The comment spans lines. Searching resumes at column 0 of each following line,
			// because nextLine resets position.
			state.nextLine();
			if ( !state.hasMoreLines() ) {
				// signals the calling function to exit with the output we have
				state.setFinished( true );
				return true;
			}
			else {
				line = state.getLine();
			}
		}
		state.setPosition( blockEnd + 1 );
		return true;
	}

	private static boolean skipLineComment( ParseState state ) {
		String line = state.getLine();
		if ( state.getPosition() + 1 >= line.length() ) {
			return false;
		}
		if ( line.charAt( state.getPosition() ) != '/' ) {
			return false;
		}
		if ( line.charAt( state.getPosition() + 1 ) != '/' ) {
			return false;
		}
		// if we're here, this is a simple line comment and we can evaluate no more characters
		state.setPosition( line.length() );
		return true;
	}

	private static void readDoubleQuoted( ParseState state ) {
		readQuoted( state, '"' );
	}

	private static void readSingleQuoted( ParseState state ) {
		readQuoted( state, '\'' );
	}

	private static void readQuoted( ParseState state, char bound ) {
		// Quoted literals are copied verbatim, whitespace policy included. Position is left on the
		// closing quote, or at the end of line if unterminated.
		state.getOutput().append( bound );
		state.advance();
		while ( state.hasMoreChars() ) {
			state.getOutput().append( state.currentChar() );
			if ( isUnescapedMatch( state.getLine(), bound, state.getPosition() ) ) {
				break;
			}
			state.advance();
		}
	}

	private static boolean isUnescapedMatch( String s, char match, int index ) {
		char c;
		char val = s.charAt( index );
		if ( val != match ) {
			return false;
		}
		// An odd run of backslashes directly before the character escapes it, an even run does
		// not. In the text a\\" the quote matches; in a\" it does not.
		boolean escaped = false;
		for ( int i = index - 1; i >= 0; i-- ) {
			c = s.charAt( i );
			if ( c != '\\' ) {
				break;
			}
			else {
				escaped = !escaped;
			}
		}
		return !escaped;
	}

	/**
	 * Tracks one parse through a single string or a run of FileSource lines. Position indexes the
	 * current line, and charType is the class of the last character advanced past, not of the
	 * current one.
	 */
	private static class ParseState {
		static int TYPE_SPACE  = 0;
		static int TYPE_WORD   = 1;
		static int TYPE_SYMBOL = 2;

		FileSource source;
		int lineNumber;
		String line = null;
		StringBuffer output;
		int position = 0;
		boolean finished;
		int whitespacePolicy;
		int charType = TYPE_SPACE;
		int lastNonSpaceType = TYPE_SPACE;

		public ParseState( FileSource source, int line, int whitespacePolicy ) {
			this.source = source;
			this.lineNumber = line;
			this.whitespacePolicy = whitespacePolicy;
		}

		public boolean shouldKeepSpace() {
			switch( whitespacePolicy ) {
			case WHITESPACE_NONE:
				return false;
			case WHITESPACE_SINGLE:
				// charType starts as TYPE_SPACE and is not reset by nextLine. So leading blanks of
				// the first line are dropped, and a run of blanks becomes one space because later
				// blanks see TYPE_SPACE.
				if ( charType != TYPE_SPACE ) {
					return true;
				}
				else {
					return false;
				}
			case WHITESPACE_SINGLE_BETWEEN_ALPHANUMERICS:
				// Only keeps a blank squeezed between word characters, e.g. "int  x" gives "int
				// x", while "a = b" gives "a=b". Underscore and minus count as word characters.
				if ( lastNonSpaceType == TYPE_WORD && peekCharType() == TYPE_WORD ) {
					return true;
				}
				else {
					return false;
				}
			case WHITESPACE_ALL:
				return true;
			default:
				return false;
			}
		}

		public String getLine() {
			// Lines are fetched lazily, so nextLine and moveToLine only need to clear the cache.
			if ( line == null ) {
				line = source.getLineString( lineNumber );
			}
			return line;
		}

		public void setLine( String s ) {
			this.line = s;
		}

		public int getWhitespacePolicy() {
			return whitespacePolicy;
		}

		public char currentChar() {
			return getLine().charAt( position );
		}

		/**
		 * Classify before incrementing so charType holds the previous character and
		 * lastNonSpaceType the last non-blank one. shouldKeepSpace then compares one of them with
		 * peekCharType, the character after the current one.
		 */
		public void advance() {
			if ( position < getLine().length() ) {
				charType = classifyChar( getLine().charAt( position ) );
			}
			else {
				charType = TYPE_SYMBOL;
			}
			if ( charType != TYPE_SPACE ) {
				lastNonSpaceType = charType;
			}
			position++;
		}

		private int classifyChar( char c ) {
			if ( c == ' ' || c == '\t' ) {
				return TYPE_SPACE;
			}
			else if ( Character.isLetterOrDigit( c ) ) {
				return TYPE_WORD;
			}
			else if ( c == '_' || c == '-' ) {
				return TYPE_WORD;
			}
			else {
				return TYPE_SYMBOL;
			}
		}

		public int peekCharType() {
			if ( position + 1 >= getLine().length() ) {
				return TYPE_SYMBOL;
			}
			return classifyChar( getLine().charAt( position + 1 ) );
		}

		public int getPosition() {
			return this.position;
		}

		public void setPosition( int index ) {
			this.position = index;
		}

		public boolean hasMoreChars() {
			return position < getLine().length();
		}

		public void moveToLine( int line ) {
			this.lineNumber = line;
			this.line = null;
		}

		public void nextLine() {
			lineNumber++;
			position = 0;
			line     = null;
		}

		public void setOutput( StringBuffer buffer ) {
			this.output = buffer;
		}

		public StringBuffer getOutput() {
			return output;
		}

		public boolean hasMoreLines() {
			// A string given through setLine counts as one line. Once nextLine clears it, a null
			// source ends the loop, so the string overload never reads past its line.
			return ( line != null )
				|| ( source != null && lineNumber < source.getSize() );
		}

		public void setFinished( boolean finished ) {
			this.finished = finished;
		}

		public boolean isFinished() {
			return finished;
		}
	}
}
