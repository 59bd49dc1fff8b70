package net.rim.ide;

import net.rim.ide.core.IDEError;

/**
 * A long operation run by a Progress dialog; stop is called when the user cancels.
 */
interface ProgressRunnable {
    /**
     * Runs the whole operation; an IDEError thrown here ends it.
     */
    void run(Progress progress) throws IDEError;

    /**
     * Comes from the dialog's cancel, not from run itself.
     */
    void stop();
}
