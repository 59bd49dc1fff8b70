package net.rim.ide.core;

/**
 * Receives the progress of a ProgressRunnable.
 */
public interface ProgressCallback {
    /**
     * complete out of total, for example 3 of 10.
     */
    void setProgress(int complete, int total);

    void setTitle(String title);

    void done();
}
