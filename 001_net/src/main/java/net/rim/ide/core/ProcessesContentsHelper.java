package net.rim.ide.core;

import java.util.Vector;

/**
 * The lines of the Processes window: one expandable line per process of the VM, standing for the
 * process object. Lines of this helper show the process name in place of the plain name.
 */
public class ProcessesContentsHelper extends VarContentsHelper {
    int currentProcess;
    int[] processIds = new int[0];

    public ProcessesContentsHelper(DebugAPIHost ide, BaseDebugAPI api) {
        super(ide, api);
    }

    /** The process ids in the order of the lines, as of the last update. */
    public int[] getProcessIds() {
        return processIds;
    }

    /** The process of the thread the VM stopped in. */
    public int getCurrentProcess() {
        return currentProcess;
    }

    /**
     * Refreshes the lines by querying the debugger for a list of processes. Line i stands for
     * processIds[i], so the window can find the current process by line.
     */
    public void updateContents() throws IDEError {
        BaseDebugAPI api = _debugAPI;
        if (!api.isPaused()) return;
        startUpdateContents();
        processIds = api.getProcesses();
        currentProcess = api.getProcess(api.getThread());

        int[] processObjects = new int[processIds.length];
        for (int i = 0; i < processIds.length; i++) {
            processObjects[i] = api._cache.processObjects[api.getProcessIndex(processIds[i])];
        }

        Vector pending = new Vector();
        for (int i = 0; i < processObjects.length; i++) {
            pending.addElement(pendingRefExpression(true, 0, i, Util.hexRef(processObjects[i]), processObjects[i], null));
        }

        addPendingLines(pending);
        endUpdateContents();
    }
}
