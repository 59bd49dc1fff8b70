/*
 * Starts the IDE session of the given build thread's owner, then stops the status-bar progress. If
 * start throws an IDEError, that error is reported and the progress is left running.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

class WorkspaceFilesContentsClosure25 implements Runnable {
    private final WorkspaceFilesContents.BuildThread buildThread;

    WorkspaceFilesContentsClosure25(WorkspaceFilesContents.BuildThread buildThread) {
        this.buildThread = buildThread;
    }

    public void run() {
        try {
            this.buildThread.owner.ide.getSession().start();
            this.buildThread.owner.ide.getStatusBar().stopProgress();
        } catch (IDEError ideError) {
            this.buildThread.owner.ide.reportError(ideError);
        }
    }
}
