/*
 * Debug > Heap dump runs in this order: dump requires a paused debugger, asks for a file and runs
 * this object under a Progress dialog. run stores the dialog's callback and hands this object to
 * HeapDump.dump. The LoadProgressCallback methods forward to that callback, so they work only
 * after run has started. stop only sets a flag, which is read back through stopRequested.
 */
package net.rim.ide;

import java.io.File;

import net.rim.ide.core.HeapDump;
import net.rim.ide.core.IDEError;
import net.rim.ide.core.ProgressCallback;
import net.rim.ide.core.ProgressRunnable;

/**
 * Debug > Heap dump: the core HeapDump writes the paused VM's heap to an HPROF file the user
 * names, under a progress dialog whose Cancel stops it.
 */
class HeapDumpProgress implements ProgressRunnable, HeapDump.LoadProgressCallback {
    private final IDE ide;
    private final File file;
    private ProgressCallback progress;
    private boolean stopRequested;

    HeapDumpProgress(IDE ide, File file) {
        this.ide = ide;
        this.file = file;
    }

    static void dump(IDE ide) throws IDEError {
        ide.getDebugger().mustBePaused();
        File f = ChooseFiles.getFileChooser().chooseFile("*.hprof", ide.getResourceString("TitleHeapDump"), "heapDump", null, 2);
        // A null file means the chooser was cancelled, so no dump is started.
        if (f == null) {
            return;
        }
        new Progress(ide, ide.getResourceString("TitleHeapDump"), new HeapDumpProgress(ide, f), true).execute();
    }

    public void run(ProgressCallback progress) throws IDEError {
        // Set before the dump starts, because setTitle and setProgress forward to it.
        this.progress = progress;
        HeapDump.dump(this, ide.getDebugAPI(), file);
    }

    public void stop() {
        // Cancel only raises the flag; the dump stops when it reads stopRequested.
        stopRequested = true;
    }

    public void setTitle(String title) {
        progress.setTitle(title);
    }

    public void setProgress(int worked, int totalWork) {
        progress.setProgress(worked, totalWork);
    }

    public boolean stopRequested() {
        return stopRequested;
    }

    public void stopped() {
    }
}
