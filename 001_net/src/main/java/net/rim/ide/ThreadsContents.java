/*
 * Lists the debugger's threads as root rows of a variable view, ordered by a number the debug API
 * gives for each thread. Each row's background is red for a thread the API reports as recursive
 * and yellow for the current thread. updateContents reloads only while the debugger is paused,
 * between startUpdate and endUpdate, and fills _threads, which getBackground then reads. A
 * double-click on a row makes that thread current.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;
import net.rim.ide.core.VMConst;

import java.awt.Color;
import java.awt.Container;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

class ThreadsContents extends VarContents implements VMConst 
{
    String   _current;
    /**
     * Thread references in display order: root row i shows _threads[i]; null until the first
     * update.
     */
    int[]  _threads;

    public void finalize() throws Throwable
    {
        super.finalize();
    }

    public ThreadsContents( Container frame, IDE ide )
    {
        super( frame, ide );
        _current = ide.getResource( "ThreadsCurrent" );
    }

    String getVarName()
    {
        return _ide.getResource( "ThreadsVarName" );
    }

    void doubleClick( int modelRow ) throws IDEError 
    {
        makeThreadCurrent( modelRow );
    }
    
    static class ThreadInfo 
    {
        int ref;
        int process;
    }

    static class ProcessComparator implements Comparator
    {
        public int compare (Object o1, Object o2) 
        {
            // Orders ascending by the looked-up number, so a lower value comes first.
            return ((ThreadInfo)o1).process - ((ThreadInfo)o2).process;
        }
    }
    
    private void sortThreadsByProcess() 
    {
        DebugAPI api = _ide.getDebugAPI();
        ThreadInfo[] ti = new ThreadInfo[_threads.length];
        for (int i = ti.length-1; i >= 0; i--) 
        {
            int ref = _threads[i];
            ti[i] = new ThreadInfo();
            ti[i].ref = ref;
            try 
            {
                ti[i].process = api.getThreadUnused(ref);
            } 
            catch (IDEError idee) 
            {
                // An error on any thread abandons the sort; only ti was touched, so _threads keeps
                // the order it was loaded in.
                return;
            }
        }
        
        // Arrays.sort on objects is stable, so threads with equal numbers keep their loaded order.
        Arrays.sort (ti, new ProcessComparator());
        for (int i = ti.length-1; i >= 0; i--) 
            _threads[i] = ti[i].ref;
    }

    void updateContents() throws IDEError
    {
        if (!_ide.getDebugAPI().isPaused()) 
            return;
            
        startUpdate();

        _threads = _ide.getDebugAPI().loadThreads();
        sortThreadsByProcess ();
        Vector pending = new Vector();
        for (int i = 0; i < _threads.length; i++) 
        {
            int r = _threads[i];
            // Each thread is shown by its reference in hex, with i as its root position.
            pending.addElement( pendingRefExpression(true, 0, i, Util.hexRef( r ), r, null ) );
        }

        addPendingLines( pending );
        setTitle( "TitleThreadsUpdate", 
                   _threads.length + "" );

        endUpdate();
    }

    Color getBackground( int row, int col )
    {
        Color c = super.getBackground( row, col );
        
        try
        {
            _ide.getDebugger().mustBePaused();
            if( _threads == null )
                return( c );
            int index = getRootIndex( row );
                
            if( index < 0 )
                return( c );
                
            if( index >= _threads.length )
                return( c );
            
            // Only the first row of a root is coloured; the rows that follow under the same root
            // keep the default colour.
            if( row > 0 && getRootIndex( row - 1 ) == index )
                return( c );
            
            // The recursion check comes first, so a recursive current thread shows red, not
            // yellow.
            if( _ide.getDebugAPI().isThreadRecursive(_threads[index] ) )
                return Color.red;
            
            if( _threads[ index ] != _ide.getDebugAPI().getCurrentThread() )
                return c;
            
            return(Color.yellow);
        }
        catch( IDEError e )
        {
            // Any IDEError, including one from mustBePaused when the debugger is running, leaves
            // the default colour.
            return ( c );
        }
    }
}
