/*
 * Shows the "InfoBuildStopped" message on the IDE status bar of the given build thread's owner and
 * stops its progress indicator.
 */
package net.rim.ide;

class WorkspaceFilesContentsClosure23 implements Runnable {
    private final WorkspaceFilesContents.BuildThread buildThread;

    WorkspaceFilesContentsClosure23(WorkspaceFilesContents.BuildThread buildThread) {
        this.buildThread = buildThread;
    }

    public void run() {
        this.buildThread.owner.ide.getStatusBar().showMessage("InfoBuildStopped");
        this.buildThread.owner.ide.getStatusBar().stopProgress();
    }
}
