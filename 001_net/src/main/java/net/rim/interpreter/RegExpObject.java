/*
 * Script RegExp object that is itself callable: calling it runs the global regExpExec function
 * with this object as the receiver. setPattern publishes source and the three flags as properties,
 * resets lastIndex to zero, mirrors them in Java fields read by the package getters, and compiles
 * a RegExpMatcher. matchAt runs that matcher, temporarily forcing multiline when ScriptGlobal's
 * multilineMode is on, and records each successful match as the global lastMatch.
 */
package net.rim.interpreter;


/**
 * An interface to an underlying regular expression matcher.
 */
public class RegExpObject extends HostFunction {

    ////////////////////////////////////////////////////////////////
    // instance fields
    ////////////////////////////////////////////////////////////////

    private String source;
    private boolean global;
    private boolean ignoreCase;
    private boolean multiline;
    private RegExpMatcher matcher;

    ////////////////////////////////////////////////////////////////
    // constructors
    ////////////////////////////////////////////////////////////////

    /**
     * Creates an empty pattern.
     */
    public RegExpObject()
    throws ScriptException {
        this( "" );
    }

    /**
     * Compiles the specified regular expression.
     */
    public RegExpObject( String pattern )
    throws ScriptException {
        this(pattern, false, false, false);
    }

    /**
     * Compiles the specified regular expression using the given flags.
     */
    public RegExpObject(String pattern, 
                        boolean global, boolean ignoreCase, 
                        boolean multiLine )
    throws ScriptException {
        super( "RegExp", "exec", 1 );
        setClassName( "RegExp" );
        // Needs a current ScriptGlobal, whose regExpPrototype becomes this object's prototype.
        setPrototype( (ScriptObject)ScriptGlobal.current().regExpPrototype );
        setPattern(pattern, global, ignoreCase, multiLine);
    }

    public void setPattern(String pattern, 
                           boolean global, boolean ignoreCase, 
                           boolean multiLine )
    throws ScriptException {
        // Properties and fields are set before compiling, so on a SyntaxException they describe
        // the new pattern while matcher keeps what it held before, null during construction.
        defineProperty( "source",    7, ValueOps.fromString( pattern ) );
        defineProperty( "global",    7, ValueOps.fromBoolean( global ) );
        defineProperty( "ignoreCase",7, ValueOps.fromBoolean( ignoreCase ) );
        defineProperty( "multiline", 7, ValueOps.fromBoolean( multiLine ) );
        defineProperty( "lastIndex", 6, ValueOps.ZERO);
        this.global = global;
        this.ignoreCase = ignoreCase;
        this.multiline = multiLine;
        this.source = pattern;
        try {
            matcher = new RegExpMatcher( pattern, ignoreCase, multiLine );
        } catch( RegExpMatcher.SyntaxException se ) {
            // Matcher syntax errors reach scripts as a script SyntaxError with the matcher's
            // message.
            throw ScriptException.syntaxError( se.getMessage() );
        }
    }

    void setLastIndex( long lastIndex )
    throws ScriptException {
        // lastIndex lives only as a property, so writes by script code are seen here.
        put( "lastIndex", lastIndex );
    }

    long getLastIndex()
    throws ScriptException {
        return get( "lastIndex" );
    }

    public long call()
    throws ScriptException {
        ScriptGlobal global = ScriptGlobal.current();
        return global.invokeFunction(
                global.regExpExec, this, arguments, argOffset, argCount );
    }

    /**
     * Returns the value captured by setPattern, not the current source property.
     */
    String getSource() throws ScriptException {
        return source;
    }

    boolean isGlobal() throws ScriptException {
        return global;
    }

    boolean isIgnoreCase() throws ScriptException {
        return ignoreCase;
    }

    boolean isMultiline() throws ScriptException {
        return multiline;
    }

    public RegExpMatcher.Match match( String sequence, int index ) {
        // Passes advanceIndex as true to the matcher; matchWithoutAdvance passes false.
        return matchAt( sequence, index, true );
    }

    public RegExpMatcher.Match matchWithoutAdvance( String sequence, int index ) {
        return matchAt( sequence, index, false );
    }

    public RegExpMatcher.Match matchAt( String sequence, int index,
                                boolean advanceIndex ) {
 
        ScriptGlobal global = ScriptGlobal.current();

        boolean oldMultiLine = false;
        // setMultiLine returns the previous setting, which is restored after matching so the
        // compiled flag is unchanged for later calls.
        if( global.multilineMode ){
            // setting matcher to match against multilines.
            oldMultiLine = matcher.setMultiLine(true); 
        }

        RegExpMatcher.Match result = 
            matcher.match( sequence, index, advanceIndex );

        if( global.multilineMode )
            matcher.setMultiLine( oldMultiLine );

        // A failed match leaves the previous lastMatch in place.
        if( result != null )
            global.lastMatch = result;
        return result;
    }
}
