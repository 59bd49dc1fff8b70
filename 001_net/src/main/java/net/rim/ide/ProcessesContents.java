package net.rim.ide;

import net.rim.ide.core.IDEError;
import net.rim.ide.core.VMConst;

import java.awt.Color;
import java.awt.Container;
import java.util.Arrays;
import java.util.Vector;

/**
 * Processes Contents - the list of currently running processes
 */
class ProcessesContents extends VarContents implements VMConst {
    int currentProcess;
    int[] processIds;

    /**
     * Finalizes the processes contents
     */
    public void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Constructs processes contents
     * @param frame The containing Frame
     * @param ide The IDE object
     */
    public ProcessesContents(Container frame, IDE ide) {
        super(frame, ide);
    }

    /**
     * Gets the name of the "name" column header.
     */
    String getVarName() {
        return ide.getResourceString("ProcessesVarName");
    }

    /**
     * Refreshes the contents of the Processes window by querying
     * the debugger for a list of processes.
     */
    void refresh() throws IDEError {
        DebugAPI api = ide.getDebugAPI();
        // Refreshes only while stopped at a break; otherwise the current contents stay as they
        // are.
        if (!api.isStoppedAtBreak()) return;

        prepareRefresh();

        processIds = api.getProcesses();
        
        // This value is compared with processIds entries in getCellColor.
        currentProcess = api.getThreadUnused(api.getCurrentThread());

        int[] processObjects = new int[processIds.length];
        for (int i = 0; i < processIds.length; i++) {
            processObjects[i] = api.getProcessThread(processIds[i]);
        }
        // Rows are ordered by thread value, not by the order getProcesses returned;
        // processIds is reordered to match so getCellColor indexes the same rows.
        int[] unsortedObjects = (int[]) processObjects.clone();
        Arrays.sort(processObjects);
        int[] sortedIds = new int[processIds.length];
        boolean[] used = new boolean[processIds.length];
        for (int i = 0; i < processObjects.length; i++) {
            for (int j = 0; j < unsortedObjects.length; j++) {
                if (!used[j] && unsortedObjects[j] == processObjects[i]) {
                    used[j] = true;
                    sortedIds[i] = processIds[j];
                    break;
                }
            }
        }
        processIds = sortedIds;

        Vector pending = new Vector();
        for (int i = 0; i < processObjects.length; i++) {
            pending.addElement(pendingRefExpression(true, 0, i, Util.identityString(processObjects[i]), processObjects[i], null));
        }

        sortLines(pending);

        // The title count comes from processIds.length.
        setTitle("TitleProcessesUpdate", "" + processIds.length);

        refreshValues();
    }

    /**
     * Returns the color for the specified row and column.
     * Highlights the current process in yellow.
     */
    Color getCellColor(int row, int col) {
    
        // Process turns yellow if ide is in command state
    
        Color c = super.getCellColor(row, col);
        try {
            // Outside the command state this throws, and the catch returns the default colour.
            ide.getDebugger().mustBePaused(); // throw busy if not in the command state
            if (processIds == null) return c;
            int index = getRootIndex(row);
    
            if (index < 0) return c;
            if (index >= processIds.length) return c;
            // Only the first row of each root is highlighted; its child rows keep the default
            // colour.
            if (row > 0 && getRootIndex(row - 1) == index) return c;
            if (processIds[index] == currentProcess) return Color.yellow;
        } catch (IDEError idee) {
        }
        return c;
    }
}
