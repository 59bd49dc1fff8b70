/*
 * Shows the "ErrorInBuild" message on the IDE status bar of the given build thread's owner and
 * stops its progress indicator.
 */
package net.rim.ide;

class WorkspaceFilesContentsClosure24 implements Runnable {
    private final WorkspaceFilesContents.BuildThread buildThread;

    WorkspaceFilesContentsClosure24(WorkspaceFilesContents.BuildThread buildThread) {
        this.buildThread = buildThread;
    }

    public void run() {
        this.buildThread.owner.ide.getStatusBar().showMessage("ErrorInBuild");
        this.buildThread.owner.ide.getStatusBar().stopProgress();
    }
}
