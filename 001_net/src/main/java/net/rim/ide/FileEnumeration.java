package net.rim.ide;

import java.io.File;

/**
 * A sequence of files to visit, such as the files of a project or of a folder.
 */
interface FileEnumeration {
    boolean hasNext();

    /**
     * Returns the next file; hasNext tells whether there is one.
     */
    File next();
}
