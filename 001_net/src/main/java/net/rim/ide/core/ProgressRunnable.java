package net.rim.ide.core;

/**
 * A long operation that reports its progress to a ProgressCallback; stop is called when the user
 * cancels.
 */
public interface ProgressRunnable {
    /**
     * Errors of the operation reach the caller as IDEError.
     */
    void run(ProgressCallback progress) throws IDEError;

    void stop();
}
