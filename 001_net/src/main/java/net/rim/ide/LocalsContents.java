package net.rim.ide;

import net.rim.ide.core.IDEError;
import net.rim.ide.core.VMConst;

import java.awt.Container;
import java.util.Vector;

import net.rim.dwarf.DebugMethod;
import net.rim.dwarf.DebugVariable;
import net.rim.dwarf.Type;

/**
 * <p>
 * Tabbed window showing the local, automatic, "this" and watched variables.
 */
class LocalsContents extends TabbedContents
{
    /**
     * Kept so that showWatchExpression can reach the watch tab directly.
     */
    WatchPaneContents watchPane;

    public void finalize() throws Throwable
    {
        super.finalize();
    }

    /**
     * Shows the watch tab and adds the expression to it.
     */
    void showWatchExpression( String e )
    {
        // Always show the watch panel.
        selectTab( watchPane );
        // The tab is selected first so the appended expression appears in the visible pane.
        watchPane.addExpression( e );
    }

    /**
     * <p>
     * The VarContentsPane for "this" tab.  
     */
    static class ThisVariableContents extends VarContents implements VMConst
    {
        // Constructor.
        
        ThisVariableContents( Container frame, IDE ide )
        {
            super( frame, ide );
        }

        void restoreState( String file )
        {
            // Each tab appends its own suffix to the shared base name, so the tabs save and
            // restore separate state.
            super.restoreState( file + "This" );
        }

        void saveState( String file )
        {
            super.saveState( file + "This" );
        }


        /**
         * Refreshes the displayed list of variables.  This method inspects the current
         * thread's stackframe to find the "this" reference.
         */
        void refresh()
            throws IDEError
        {
            DebugAPI debug = ide.getDebugAPI();
            // When not stopped at a break, the previous rows are left as they are.
            if ( !debug.isStoppedAtBreak() )
            {
                return;
            }

            prepareRefresh();

            addExpansion( "this" );
            DebugAddress where = debug.getPositionAddress();
            Vector varList = debug.localsCovering( debug.getCurrentMethod(),
                where == null ? 0 : where.getOffset() );

            // We only add in the "this" variable.
            
            for ( int i = 0; i < varList.size(); i++ )
            {
                DebugVariable dv = (DebugVariable)varList.elementAt( i );
                // Only the first variable named "this" is shown. A frame without one gets no added
                // line before refreshValues.
                if ( dv.getName().equals( "this" ) )
                {
                    addVariableLine( 0, true, true, 0,
                                     dv.getSlot(), 0, 0, null, 0,
                                     dv.getName(), dv.getName(),
                                     dv.getType(),
                                     debug.localValue( dv ) );
                    break;
                }
            }

            refreshValues();            
        }

    } // ThisVariableContents

    /**
     * <p>
     * The VarContentsPane for "auto" tab.  
     */
    static class AutoVariablesContents extends VarContents implements VMConst
    {
        /**
         * The expressions found around the most recent source line.
         */
        private Vector lastExpressions;
        
        /**
         * The expressions accumulated from the previous and the current source lines.
         */
        private Vector previousExpressions;
                
        // Constructor.
        
        AutoVariablesContents( Container frame, IDE ide )
        {
            super( frame, ide );
        }

        void restoreState( String file )
        {
            super.restoreState( file + "Auto" );
        }

        void saveState( String file )
        {
            super.saveState( file + "Auto" );
        }

        /**
         * Strips the // comment from the given String.
         */
        private String stripLineComment( String l )
        {
            // Cuts at the first two consecutive slashes, wherever they occur on the line.
            for ( int i = 0; i < l.length(); i++ )
            {
                char c = l.charAt( i );
                if ( ( c == '/' ) && ( i + 1 < l.length() ) && ( l.charAt( i + 1 ) == '/' ) )
                {
                    l = l.substring( 0, i );
                    break;
                }
            }
            return l;
        }

        /**
         * Return true if the given character is a Java language statement terminator.
         */
        private boolean isStatementEnd( char c )
        {
            // Braces count as boundaries, so a statement joined across lines also stops at block
            // starts and ends.
            return ( c == ';' ) || ( c == '{' ) || ( c == '}' );
        }

        /**
         * Returns the index of the first Java language statement terminator in the String
         * l, or -1 if there is no such character.
         */
        private int findFirstBoundary( String l )
        {
            for ( int i = 0; i < l.length(); i++ )
            {
                if ( isStatementEnd( l.charAt( i ) ) )
                {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Returns the index of the last Java language statement terminator in the String
         * l, or -1 if there is no such character.
         */
        private int findLastBoundary( String l )
        {
            for ( int i = l.length() - 1; i >= 0; i-- )
            {
                if ( isStatementEnd( l.charAt( i ) ) )
                {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Given the String of a line, fills the result Vector with identifiers as they are
         * seen.  In this method, String of the form "expr1.expr2" is considered a single
         * identifier.
         */
        private void collectIdentifiers( StringBuffer theLine, Vector result )
        {
            int len = theLine.length();
            // For "a.b[i+1] = c.d;" the result is "i", "a.b[i+1]", "c.d". Subscript contents are
            // collected first by recursion, the number 1 and the operators are skipped, and the
            // whole dotted, subscripted name counts as one identifier.
            for ( int i = 0; i < len; i++ )
            {
                char c = theLine.charAt( i );
                int j = i + 1;
                if ( Character.isJavaIdentifierStart( c ) )
                {
                    while ( j < len )
                    {
                        c = theLine.charAt( j );
                        if ( Character.isJavaIdentifierPart( c ) || ( c == '.' )
                                || ( c == '[' ) || ( c == ']' ) )
                        {
                            if( c == '[' )
                            {
                                int j2 = j + 1;
                                // set this to 1 as we just saw an '['
                                int rightNum = 1;
                                // Nested brackets are counted, so "a[b[0]]" yields "b[0]" from the
                                // inside and then "a[b[0]]" as one identifier.
                                while ( ( j2 < len ) && ( rightNum != 0 ) )
                                {
                                    switch( theLine.charAt( j2 ) )
                                    {
                                    case ']':
                                        --rightNum;
                                        // step back so that the index stops on the closing bracket
                                        if( rightNum == 0 )
                                        {
                                        	--j2;
                                        }

                                        break;

                                    // handle if we have an array reference
                                    // within this index
                                    case '[':
                                        ++rightNum;
                                        break;
                                    }
                                    ++j2;
                                }
                                // pull out everything enclosed in the brackets and
                                // collect the identifiers we find
                                collectIdentifiers( 
                                    new StringBuffer( theLine.substring( j + 1, j2 ) ), 
                                    result );
                                // continue after the closing bracket
                                j = j2 + 1;
                            }
                            else
                            {
                            	j++;
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                    String e = theLine.substring( i, j );
                    // The literals null, false and true are not collected, and an identifier
                    // already in result is not added twice.
                    if ( !e.equals( "null" ) && !e.equals( "false" ) && !e.equals( "true" ) )
                    {
                        if ( !result.contains( e ) )
                        {
                            result.add( e );
                        }
                    }
                    i = j - 1;
                }
                else if ( c == '\'' )
                {
                    // Character and string literals are skipped so words inside them are not
                    // collected. A backslash skips the escaped character, and 'A' only seeds the
                    // loop with a non-quote.
                    c = 'A';
                    while ( j < len && c != '\'' )
                    {
                        c = theLine.charAt( j );
                        if ( c == '\\' )
                        {
                            j++;
                        }
                        j++;
                    }
                    i = j - 1;
                }
                else if ( c == '"' )
                {
                    c = 'A';
                    while ( j < len && c != '"' )
                    {
                        c = theLine.charAt( j );
                        if ( c == '\\' )
                        {
                            j++;
                        }
                        j++;
                    }
                    i = j - 1;
                }
                // Deal with numbers.
                else if ( ( Character.isDigit( c ) ) || ( c == '.' ) )
                {
                    // Digits, '.', 'x', 'X', 'l' and 'L' are consumed as one number. A lone '.'
                    // also lands here, so "f().g" collects only "f" and "g".
                    while ( j < len )
                    {
                        c = theLine.charAt( j );
                        if ( Character.isDigit( c ) || ( c == '.' ) || ( c == 'x' )
                                || ( c == 'X' ) || ( c == 'l' ) || ( c == 'L' ) )
                        {
                            j++;
                        }
                        else
                        {
                            break;
                        }
                    }
                    i = j - 1;
                }
                else if ( c == '/' && j < len && theLine.charAt( j ) == '*' )
                {
                    j++;
                    while ( j < len )
                    {
                        if ( theLine.charAt( j ) == '*' && j + 1 < len
                                && theLine.charAt( j + 1 ) == '/' )
                        {
                            j += 1;
                            break;
                        }
                        j++;
                    }
                    i = j - 1;
                }
            }
        }

        /**
         * Returns the Vector of all variables that occurred in the given line.
         */
        private Vector extractExpressions( DebugAPI debug, SourceLine line )
        {
            Vector result = new Vector();
            // A missing source line gives no expressions.
            if ( line == null )
            {
                return result;
            }

            int index = line.getIndex();
            FileSource file = line.getFile();
            StringBuffer theLine = new StringBuffer( stripLineComment( line.toString() ).trim() );

            // Prepend possible previous lines.
            
            for ( int i = index - 1; i >= 0; i-- )
            {
                // Earlier lines are prepended until one contains a terminator; from that line,
                // only the part from its last terminator on is kept. Lines are joined with no
                // separator after comment stripping and trimming.
                String l = stripLineComment( file.getLine( i ).toString() ).trim();
                int firstBoundary = findLastBoundary( l );
                if ( firstBoundary != -1 )
                {
                    theLine.insert( 0, l.substring( firstBoundary, l.length() ) );
                    break;
                }
                theLine.insert( 0, l );
            }
            // Append additional lines until we see the end of the accumulated line.
            
            if ( !isStatementEnd( theLine.charAt( theLine.length() - 1 ) ) )
            {
                // Later lines are appended only when the statement is not already closed, up to
                // but not including the first terminator.
                for ( int i = index + 1; i < file.getLineCount(); i++ )
                {
                    String l = stripLineComment( file.getLine( i ).toString() ).trim();
                    int firstBoundary = findFirstBoundary( l );
                    if ( firstBoundary != -1 )
                    {
                        theLine.append( l.substring( 0, firstBoundary ) );
                        break;
                    }
                    theLine.append( l );
                }
            }

            collectIdentifiers( theLine, result );
            return result;
        }

        
        /**
         * Refreshes the displayed list of variables.  This method inspects the source
         * around the current line to see what variables were just used.
         */
        void refresh()
            throws IDEError
        {
            DebugAPI debug = ide.getDebugAPI();
            if ( !debug.isStoppedAtBreak() )
            {
                return;
            }
            prepareRefresh();
            // Expressions are extracted on the first refresh and whenever isMethodChanged reports
            // true. Other refreshes reuse them and only re-evaluate.
            if ( lastExpressions == null || isMethodChanged() )
            {
                // Copy the last expressions so that we can refresh them.
                
                previousExpressions = lastExpressions;

                // Get the expressions for this source line.
                
                SourceLine line = debug.sourceLineAt( debug.getPositionAddress() );
                lastExpressions = extractExpressions( debug, line );

                // Add the expressions for the current line to the previous ones.
                
                if ( previousExpressions != null )
                {
                    // The accumulation spans only the prior extraction and the current one.
                    // previousExpressions is reset to the prior lastExpressions each time, so
                    // older lines drop out. Duplicates between the two are possible here.
                    int size = lastExpressions.size();
                    for ( int i = 0; i < size; i++ )
                    {
                        Object var = lastExpressions.elementAt( i );
                        previousExpressions.add( var );
                    }
                }
                else
                {
                    // On the first extraction both fields refer to the same Vector.
                    previousExpressions = lastExpressions;
                }
            }

            // Add in ReturnValues, if there's any.
            
            DebugValue rv = debug.getResult();
            int t = rv.getTag();
            DebugMethod m = debug.getCurrentMethodCached();
            // For type codes 7 and 8, the int value is treated as an object reference and its
            // runtime type is looked up; other codes map directly to a type. A return-value row
            // also needs a current method to name it.
            if ( ( t != 10 ) && ( m != null ) )
            {
                Type type;
                switch ( t )
                {
                    case 7: 
                    case 8:
                        type = debug.getTypeForObject( rv.getIntValue() );
                        break;
                    default:
                        type = debug.primitiveType( t );
                } 
                String title = Util.format3(
                        ide.getResourceString( "LocalsFunctionReturned" ),
                        m.getName(),
                        m.getOwner().getName(),
                        m.getName() );
                addVariableLine( 3, false, true, 0, 0, 0, 0, null,
                        0, title, title, type, rv );
            }

            // Collect each expression and its prefixes.
            
            int size = previousExpressions.size();
            Vector unique = new Vector();
            for ( int i = 0; i < size; i++ )
            {
                String expr = (String)( previousExpressions.elementAt( i ) );
                // Every expression and each shorter prefix becomes a candidate, cutting at the
                // last '[' before the last '.'. "a.b[i].c" gives "a.b[i].c", "a.b" and "a", while
                // "a.b[i]" itself is not a candidate; the subscript "i" was collected separately.
                while ( expr.length() > 0 )
                {
                    unique.addElement( expr );
                    int j = expr.lastIndexOf( '[' );
                    if ( j != -1 )
                    {
                        expr = expr.substring( 0, j );
                        continue;
                    }
                    j = expr.lastIndexOf( '.' );
                    if ( j != -1 )
                    {
                        expr = expr.substring( 0, j );
                        continue;
                    }
                    break;
                }
            }
            Util.sortVectorWithUnique( unique, true );

            // Now generate the list of variables to load.
            
            size = unique.size();
            Vector lines = new Vector();
            for ( int i = 0; i < size; i++ )
            {
                try
                {
                    String expr = (String)unique.elementAt( i );
                    // Each candidate is evaluated in the current debug context; one that fails
                    // with IDEError gets no row.
                    net.rim.ide.core.DebugExpression e = ide.getExpression( expr, null );
                    DebugValue v = e.getValue();
                    lines.addElement( new PendingVariableLine( 3, true, i, 0, 0,
                            0, null, 0, expr, expr, e.getType(), v ) );
                }
                catch ( IDEError x )
                {
                    // Expressions that cannot be evaluated are skipped.
                }
            }
            sortLines( lines );
            refreshValues();
        }

    } // AutoVariablesContents
    

    /**
     * <p>
     * The VarContentsPane for "locals" tab.  
     * 
     * <p>
     * Shows the list of "obvious" local variables for the current frame.  
     */
    static class LocalVariablesContents extends VarContents implements VMConst
    {
        // Constructor.
        
        LocalVariablesContents( Container frame, IDE ide )
        {
            super( frame, ide );
        }
        
        void restoreState( String file )
        {
            super.restoreState( file + "Locals" );
        }

        void saveState( String file )
        {
            super.saveState( file + "Locals" );
        }

        /**
         * Refreshes the displayed list of variables.  This method simply inspects the
         * current thread's "visible" local variables.
         */
        void refresh()
            throws IDEError
        {
            DebugAPI debug = ide.getDebugAPI();
            if ( !debug.isStoppedAtBreak() )
            {
                return;
            }
            prepareRefresh();
            
            DebugAddress where = debug.getPositionAddress();
            Vector varList = debug.localsCovering( debug.getCurrentMethod(),
                where == null ? 0 : where.getOffset() );

            // If this is a debug event, we want to show a variable which
            // contains information about this event.
            
            int dEvent = debug.getEventCode();
            // For these two event codes, the current object gets an extra row titled from a
            // resource and shown by its identity string. The row is added before the locals are
            // sorted in.
            if ( ( dEvent == 131 ) || ( dEvent == 135 ) )
            {
                int ref = debug.getCurrentObject();
                Type type = debug.getTypeForObject( ref );
                String title = ide.getResourceString(
                        dEvent == 131 ? "LocalsExceptionThrown"
                                : "LocalsObjectCreated" );
                addVariableLine(
                        3, false, true, 0, 0, 0, 0, null, 0, title,
                        Util.identityString( ref ), type, new DebugValue( ide, type, ref ) );

            }

            Vector lines = new Vector();
            // Every variable that getVariables reports for the current method and frame address
            // gets a row.
            for ( int i = 0; i < varList.size(); i++ )
            {
                DebugVariable dv = (DebugVariable)varList.elementAt( i );
                lines.addElement( new PendingVariableLine( 0, true, 0,
                    dv.getSlot(), 0, 0, null, 0, dv.getName(),
                    dv.getName(),
                    dv.getType(),
                    debug.localValue( dv ) ) );
            }

            sortLines( lines );
            refreshValues();
        }
        
    } // LocalVariablesContents

   /**
    * Constructs the tab pane for the locals contents, and do all the necessary
    * initializations.
    */
    public LocalsContents( Container frame, IDE ide )
    {
        super( frame, ide );

        // Tabs are added in the order Locals, Auto, This, Watch.
        addTab( "LocalsLocals", new LocalVariablesContents( frame, ide ) );
        addTab( "LocalsAuto", new AutoVariablesContents( frame, ide ) );
        addTab( "LocalsThis", new ThisVariableContents( frame, ide ) );
        watchPane = new WatchPaneContents( frame, ide,
                "Watch" );
        addTab( "LocalsWatch", watchPane );
    }
}
