package net.rim.ide.core;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * The lines of the Threads window: one expandable line per thread of the VM, grouped by process.
 * Lines of this helper show the process name and thread state in place of the plain name.
 */
public class ThreadsContentsHelper extends VarContentsHelper {
    int[]  _threads = new int[0];

    public ThreadsContentsHelper(DebugAPIHost ide, BaseDebugAPI api) {
        super(ide, api);
    }

    /** The threads in the order of the lines, as of the last update. */
    public int[] getThreads() {
        return _threads;
    }

    /** Whether the thread of line index is deadlocked. */
    public boolean isDeadlocked(int index) throws IDEError {
        return _debugAPI.getThreadDeadlocked(_threads[index]);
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
            // Subtraction can overflow if the process values are far apart in sign.
            return ((ThreadInfo)o1).process - ((ThreadInfo)o2).process;
        }
    }
    
    private void sortThreadsByProcess() 
    {
        BaseDebugAPI api = _debugAPI;
        ThreadInfo[] ti = new ThreadInfo[_threads.length];
        // Fills from the end; if any getProcess call fails, the method returns and _threads keeps
        // its unsorted order.
        for (int i = ti.length-1; i >= 0; i--) 
        {
            int ref = _threads[i];
            ti[i] = new ThreadInfo();
            ti[i].ref = ref;
            try 
            {
                ti[i].process = api.getProcess(ref);
            } 
            catch (IDEError idee) 
            {
                return;
            }
        }
        
        Arrays.sort (ti, new ProcessComparator());
        for (int i = ti.length-1; i >= 0; i--) 
            _threads[i] = ti[i].ref;
    }

    public void updateContents() throws IDEError
    {
        // Threads are only read while the VM is paused; otherwise the old list stays.
        if (!_debugAPI.isPaused()) 
            return;
            
        startUpdateContents();

        _threads = _debugAPI.getThreads();
        sortThreadsByProcess ();
        Vector pending = new Vector();
        for (int i = 0; i < _threads.length; i++) 
        {
            int r = _threads[i];
            // i is each thread's root index, which getBackground maps back to _threads.
            pending.addElement( pendingRefExpression(true, 0, i, Util.hexRef( r ), r, null ) );
        }

        addPendingLines( pending );
        endUpdateContents();
    }
}
